package com.fenvavio.AbdullahAlFarwan;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class AudioCacheServiceTest {
    private static final String ACTION = "com.fenvavio.AbdullahAlFarwan.AudioCache.action.";
    private static final String BROADCAST = "com.fenvavio.AbdullahAlFarwan.AudioCache.broadcast.";
    private static final String EXTRA = "com.fenvavio.AbdullahAlFarwan.extra.";

    private final ServiceHost host = new ServiceHost(BROADCAST + "STATUS_CHANGE", BROADCAST + "DOWNLOADING",
            BROADCAST + "DOWNLOADED", BROADCAST + "ALREADY_IN_CACHE", BROADCAST + "DELETED", BROADCAST + "SAVED",
            BROADCAST + "LOADED", BROADCAST + "ERROR");

    private Intent intent(String action) {
        return new Intent(ACTION + action, null, host.app, AudioCacheService.class);
    }

    @Test
    public void startCreatesTheNotificationChannel() {
        host.start(intent("START"));
        NotificationManager manager = (NotificationManager) host.app.getSystemService(Context.NOTIFICATION_SERVICE);
        assertEquals("Audio downloads", manager.getNotificationChannel("audio_cache").getName());
        assertNotNull(host.service(AudioCacheService.class).broadcastManager);
    }
}
