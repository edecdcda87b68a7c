/*
 * Runs services in Robolectric tests without a real system. Intents started through the
 * application are taken from the shadow application's queue and delivered to one cached controller
 * per service class, each with a new start id. After each delivery the main looper is idled, and
 * for an IntentService its worker looper too, so follow-on starts and local broadcasts complete on
 * the test thread. Broadcasts that match the constructor's actions build up in one list, which
 * last and await search from the newest end.
 */
package com.fenvavio.AbdullahAlFarwan;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.IntentService;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;


import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.util.ReflectionHelpers;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.BooleanSupplier;

/**
 * Plays Android for the tests: hands each intent that a service starts on to one instance of that
 * service, waits for an IntentService's worker, and records the local broadcasts.
 */
final class ServiceHost {
    final Application app = RuntimeEnvironment.getApplication();
    final List<Intent> broadcasts = new ArrayList<>();
    /**
     * Keyed by class name and filled on first use, so a service instance and its state last across
     * every start within one host.
     */
    private final Map<String, ServiceController<? extends Service>> services = new HashMap<>();
    /**
     * Shared by all services and pre-incremented, so the first start of any service gets 1, the
     * next 2, and so on.
     */
    private int startId;

    ServiceHost(String... actions) {
        // LocalBroadcastManager is a process singleton that would outlive the test's application.
        ReflectionHelpers.setStaticField(LocalBroadcastManager.class, "mInstance", null);
        IntentFilter filter = new IntentFilter();
        // An intent carrying the default category would not match a filter without it.
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        for (String action : actions) {
            filter.addAction(action);
        }
        LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                broadcasts.add(intent);
            }
        }, filter);
    }

    @SuppressWarnings("unchecked")
    <T extends Service> T service(Class<T> type) {
        return (T) controller(type.getName()).get();
    }

    private ServiceController<? extends Service> controller(String name) {
        return services.computeIfAbsent(name, n -> {
            try {
                // create runs onCreate once, before the first startCommand; a class that cannot be
                // found becomes an unchecked exception.
                return Robolectric.buildService(Class.forName(n).asSubclass(Service.class)).create();
            } catch (ClassNotFoundException e) {
                throw new IllegalStateException(e);
            }
        });
    }

    /** Starts the service that the intent names, then runs all that follows from it. */
    void start(Intent intent) {
        app.startService(intent);
        run();
    }

    /** Delivers every start request and local broadcast until none is left. */
    void run() {
        shadowOf(Looper.getMainLooper()).idle();
        // Services started while one is handled join the same queue, so this loop also picks them
        // up until the queue is empty.
        for (Intent next; (next = shadowOf(app).getNextStartedService()) != null; ) {
            ServiceController<? extends Service> controller = controller(next.getComponent().getClassName());
            controller.withIntent(next).startCommand(0, ++startId);
            if (controller.get() instanceof IntentService) {
                // Idling the worker looper, read by reflection, runs onHandleIntent here instead
                // of leaving it queued.
                shadowOf((Looper) ReflectionHelpers.getField(controller.get(), "mServiceLooper")).idle();
            }
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    /** Runs all that follows until the condition holds, waiting for work on other threads. */
    void until(BooleanSupplier condition) {
        // At most 500 rounds with a 10 ms sleep each, about five seconds plus the time spent in
        // run.
        for (int i = 0; i < 500; i++) {
            run();
            if (condition.getAsBoolean()) {
                return;
            }
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                throw new IllegalStateException(e);
            }
        }
        fail("Timed out");
    }

    /** The last local broadcast with the action, or null. */
    Intent last(String action) {
        // Scans backwards, so the newest matching broadcast is returned.
        for (int i = broadcasts.size() - 1; i >= 0; i--) {
            if (action.equals(broadcasts.get(i).getAction())) {
                return broadcasts.get(i);
            }
        }
        return null;
    }

    /** Waits for a local broadcast with the action and returns the last one. */
    Intent await(String action) {
        until(() -> last(action) != null);
        return last(action);
    }
}
