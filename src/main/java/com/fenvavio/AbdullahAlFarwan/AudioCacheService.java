/*
 * Runs an Android service that keeps one active AudioCacheMap of audio entries, starts helper
 * services to load, save, download and update cache files, and turns their local broadcasts back
 * into entry state and broadcasts of its own. Requests arrive as intents in onStartCommand or as
 * direct calls through the binder from onBind, and both reach the same download, delete, status
 * and save methods. A static map shares cache maps by file name across the service and its
 * receivers. The cache counts as changed by comparing timestamps. Each started download raises a
 * counter that keeps the service in the foreground, and when completions bring it back to zero the
 * cache is saved if changed.
 */
package com.fenvavio.AbdullahAlFarwan;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.util.ArraySet;

import com.fenvavio.AbdullahAlFarwan.CacheItem.ItemStatus;

import java.io.File;
import java.util.ArrayList;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

public class AudioCacheService extends Service implements AudioCacheControl
{
	/**
	 * Capacity passed to every AudioCacheMap this class creates (field initialiser, selectCache,
	 * onCreate), so a fresh map always starts the same way.
	 */
	static int defaultCapacity()
	{
		return 1024;
	}

	/**
	 * Downloads started through showForeground and not yet settled. Every completion path
	 * decrements it and clamps it at zero. Reaching zero saves if changed and leaves the
	 * foreground.
	 */
	private int activeDownloads;
	/**
	 * The cache counts as changed while the last status change is later than the start of the last
	 * confirmed save.
	 */
	private long lastChangeTime;
	/**
	 * Set only from savingTime when the saver confirms SAVED. A change made during the save
	 * therefore stays newer. Example: a save starts at 1000, a status change comes at 1200, and
	 * SAVED arrives. lastSavedTime becomes 1000, which is below 1200, so hasChanged stays true.
	 */
	private long lastSavedTime;
	/** When the save in flight was started. */
	private long savingTime;
	/**
	 * Name of the file behind cache, empty until selectCache sets it. Downloads carry it so
	 * results can be matched to the active cache after a switch.
	 */
	String currentName = "";
	/**
	 * Name of the save in flight, or empty. startSaver will not start a second save for the same
	 * name, and saver broadcasts for any other name are ignored.
	 */
	private String savingName;
	/**
	 * Name of the load in flight, or empty. startLoader skips a name already here, and loader
	 * outcomes for other names are ignored.
	 */
	private String loadingName;
	/**
	 * A load waiting for the current save to end. Every saver outcome (SAVED, CANCELLED, ERROR)
	 * starts it and then clears it.
	 */
	private String queuedName = "";
	/**
	 * Static, so it outlives any one service instance. It is created on the first putCache. A
	 * ConcurrentHashMap takes no null keys or values, which is why putCache removes instead of
	 * storing null.
	 */
	private static Map<String, AudioCacheMap> caches;
	private AudioCacheSaverReceiver saverReceiver;
	private AudioCacheLoaderReceiver loaderReceiver;
	private AudioCacheUpdaterReceiver updaterReceiver;
	private FileDownloaderReceiver downloaderReceiver;
	LocalBroadcastManager broadcastManager;
	/**
	 * Optional second status listener. broadcastListener calls it after sending the local
	 * broadcast.
	 */
	private AudioCacheControl.StatusCallback externalListener;
	private NotificationManager notificationManager;
	private NotificationCompat.Builder notificationBuilder;
	/**
	 * Keys of downloads this service started or saw reported as downloading. It is set back to
	 * null once emptied, so isPending treats null as "nothing pending". download returns early for
	 * a key already here, which stops duplicate downloads.
	 */
	private Set<String> pendingDownloads;
	/**
	 * Turns each deletion result reported by AudioCacheMap into either a DELETED broadcast or an
	 * error broadcast that names the path.
	 */
	private AudioCacheMap.DeleteCallback cacheListener = (n, p, success) -> {
		if (success)
			broadcastDeleted(n, p);
		else
			broadcastErrorMessage(n, getString(R.string.unable_to_delete_file, p));
	};
	/**
	 * The active map. selectCache and the loader merge replace it, and onDestroy nulls it, so
	 * every public accessor checks it for null first.
	 */
	AudioCacheMap cache = new AudioCacheMap(defaultCapacity(), cacheListener);

	/**
	 * Stamps lastChangeTime before anything else, so every status change through a map marks the
	 * cache as changed. It then broadcasts the status enum name with the key.
	 */
	private AudioCacheControl.StatusCallback broadcastListener = (n, s) -> {
		lastChangeTime = System.currentTimeMillis();
		{
			Intent i = new Intent();
			i.setAction("com.fenvavio.AbdullahAlFarwan.AudioCache.broadcast.STATUS_CHANGE");
			i.addCategory(Intent.CATEGORY_DEFAULT);
			i.putExtra("com.fenvavio.AbdullahAlFarwan.extra.STATUS", s.name());
			i.putExtra("com.fenvavio.AbdullahAlFarwan.extra.FILE", n);
			broadcastManager.sendBroadcast(i);
		}
		if (externalListener != null)
			externalListener.onStatusChanged(n, s);
	};

	/**
	 * Raises the counter before startForeground, so each download is matched by one later
	 * decrement. All downloads share one notification id, so later calls replace the same
	 * notification.
	 */
	private void showForeground(Notification notification)
	{
		activeDownloads++;
		startForeground(R.id.audio_download_notification, notification);
	}

	/**
	 * Writes a "notfound_" flag for the name into this service's private preferences. A null or
	 * empty name writes nothing.
	 */
	private static void markNotFound(Context context, String filename)
	{
		if (filename != null && filename.length() > 0)
		{
			SharedPreferences p = context.getSharedPreferences("AudioCacheService", MODE_PRIVATE);
			if (p != null)
			{
				SharedPreferences.Editor e = p.edit();
				if (e != null)
				{
					e.putBoolean("notfound_" + filename, true);
					e.apply();
				}
			}

		}
	}

	/**
	 * A null map removes the entry, and a null or empty key is ignored. The backing map is created
	 * lazily on the first valid call.
	 */
	public static void putCache(String key, AudioCacheMap cache)
	{
		if (key != null && key.length() > 0)
		{
			if (caches == null)
				caches = new ConcurrentHashMap<>();
			if (caches != null)
			{
				if (cache != null)
					caches.put(key, cache);
				else
					caches.remove(key);
			}
		}
	}

	/**
	 * Returns null for a null or empty key, before any map exists, or for an unknown name.
	 */
	public static AudioCacheMap getCache(String key)
	{
		AudioCacheMap cache = null;
		if (key != null && key.length() > 0 && caches != null)
		{
			cache = caches.get(key);
		}
		return cache;
	}

	/**
	 * Goes through startSaver, which also registers the active map in caches under this name
	 * before starting the saver.
	 */
	final void saveCache(String filename)
	{
		startSaver(filename, cache);
	}

	/**
	 * An unknown name gets a fresh empty map, which becomes active, is registered and is then
	 * loaded. When the LOADED broadcast for the name arrives, this method runs again, finds the
	 * registered map and takes the second path. That path reattaches both callbacks and, if merge
	 * is set and the maps differ, merges the previously active map into it. currentName changes on
	 * both paths.
	 */
	final void selectCache(String filename, boolean merge)
	{
		AudioCacheMap cache = getCache(filename);
		if (cache == null)
		{
			this.cache = new AudioCacheMap(defaultCapacity(), cacheListener);
			this.cache.statusCallback = broadcastListener;
			putCache(filename, this.cache);
			startLoader(filename);
		}
		else
		{
			cache.deleteCallback = cacheListener;
			cache.statusCallback = broadcastListener;
			if (merge && this.cache != null && cache != this.cache)
				cache.mergeFrom(this.cache);
			this.cache = cache;
		}
		currentName = filename;
	}

	/**
	 * Saves under currentName. startSaver does nothing while currentName is empty.
	 */
	private void saveIfChanged()
	{
		if (this.hasChanged())
		{
			startSaver(currentName, cache);
		}
	}

	/**
	 * Dispatches on the action. The intent and its action must be non-null, since equals is called
	 * on the action. START_NOT_STICKY keeps the system from restarting the service with a null
	 * intent after it is killed.
	 */
	@Override
	public int onStartCommand(Intent intent, int flags, int startId)
	{
		String action = intent.getAction();
		// START needs no work here, because starting the service already ran onCreate, which
		// registered the receivers.
		if (action.equals("com.fenvavio.AbdullahAlFarwan.AudioCache.action.START"))
		{

		}
		else if (action.equals("com.fenvavio.AbdullahAlFarwan.AudioCache.action.SAVE_CACHE"))
		{
			String filename = intent.getStringExtra("com.fenvavio.AbdullahAlFarwan.extra.FILENAME");
			// A missing or empty FILENAME falls back to currentName. When both are empty,
			// startSaver ignores the request.
			if (filename == null || filename.length() == 0)
			{
				if (currentName != null && currentName.length() > 0)
					filename = currentName;
			}
			boolean onlyIfChanged = intent.getBooleanExtra("com.fenvavio.AbdullahAlFarwan.extra.ONLY_IF_CHANGED", false);
			// With ONLY_IF_CHANGED set, the save is skipped unless a status change is newer than
			// the start of the last confirmed save.
			if (!onlyIfChanged || hasChanged())
				saveCache(filename);
		}
		else if (action.equals("com.fenvavio.AbdullahAlFarwan.AudioCache.action.LOAD_CACHE"))
		{
			String filename = intent.getStringExtra("com.fenvavio.AbdullahAlFarwan.extra.FILENAME");
			if (filename == null || filename.length() == 0)
			{
				if (currentName != null && currentName.length() > 0)
					filename = currentName;
			}
			// startLoader ignores an empty name and a name already loading.
			startLoader(filename);

		}
		else if (action.equals("com.fenvavio.AbdullahAlFarwan.AudioCache.action.SET_ITEM"))
		{
			String key = intent.getStringExtra("com.fenvavio.AbdullahAlFarwan.extra.FROM_URI");
			// The STATUS extra must be the exact name of an ItemStatus constant. valueOf throws on
			// any other text, including a missing extra.
			setItemStatus(key, ItemStatus.valueOf(intent.getStringExtra("com.fenvavio.AbdullahAlFarwan.extra.STATUS")));
		}
		else if (action.equals("com.fenvavio.AbdullahAlFarwan.AudioCache.action.DOWNLOAD"))
		{
			String key = intent.getStringExtra("com.fenvavio.AbdullahAlFarwan.extra.FROM_URI");
			boolean overwrite = intent.getBooleanExtra("com.fenvavio.AbdullahAlFarwan.extra.OVERWRITE", false);
			boolean autoplay = intent.getBooleanExtra("com.fenvavio.AbdullahAlFarwan.extra.AUTOPLAY", false);
			PendingIntent autoplayIntent = intent.getParcelableExtra("com.fenvavio.AbdullahAlFarwan.extra.AUTOPLAY_INTENT");
			download(key, overwrite, autoplay, autoplayIntent);
		}
		else if (action.equals("com.fenvavio.AbdullahAlFarwan.AudioCache.action.DELETE"))
		{
			String key = intent.getStringExtra("com.fenvavio.AbdullahAlFarwan.extra.FROM_URI");
			deleteCache(key);
		}
		return START_NOT_STICKY;
	}

	/**
	 * Allows at most one load per name at a time. If this name was also waiting in queuedName, it
	 * is cleared so the loader does not start it again after a save.
	 */
	final void startLoader(String filename)
	{
		if (filename != null && filename.length() > 0 && !filename.equals(loadingName))
		{
			Intent serviceIntent = new Intent(this, AudioCacheLoader.class);
			serviceIntent.putExtra("com.fenvavio.AbdullahAlFarwan.extra.FILENAME", filename);
			loadingName = filename;
			startService(serviceIntent);
			if (filename.equals(queuedName))
				queuedName = "";
		}
	}

	/**
	 * Strictly greater. A change stamped in the same millisecond the save started does not count.
	 */
	private boolean hasChanged()
	{
		return lastChangeTime > lastSavedTime;
	}

	/**
	 * savingTime is taken before the saver starts. A SAVED confirmation then covers only changes
	 * made before this moment. ContextCompat starts the saver as a foreground service on platform
	 * versions that require it.
	 */
	private void startSaver(String filename, AudioCacheMap cache)
	{
		if (filename != null && filename.length() > 0 && cache != null && !filename.equals(savingName))
		{
			Intent serviceIntent = new Intent(this, AudioCacheSaver.class);
			putCache(filename, cache);
			serviceIntent.putExtra("com.fenvavio.AbdullahAlFarwan.extra.FILENAME", filename);
			savingName = filename;
			savingTime = System.currentTimeMillis();
			ContextCompat.startForegroundService(this, serviceIntent);
		}
	}

	/**
	 * Returning true makes the system call onRebind instead of onBind when clients bind again
	 * after all have unbound.
	 */
	@Override
	public boolean onUnbind(Intent intent)
	{
		return true;
	}

	@Override
	public IBinder onBind(Intent intent)
	{
		// A new ServiceBinder around this service is handed out for each bind.
		return new ServiceBinder<>(this);
	}

	/**
	 * Builds the notification channel, attaches the status callback and registers the four local
	 * receivers. Each receiver is registered only if its field is still null.
	 */
	@Override
	public void onCreate()
	{
		super.onCreate();
		broadcastManager = LocalBroadcastManager.getInstance(this);
		notificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
		// Notification channels exist only from Android O. The channel must be created before
		// startForeground posts on CHANNEL_ID.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O)
		{
			NotificationChannel channel = new NotificationChannel(CHANNEL_ID,
				getString(R.string.audio_manager_notification_channel), NotificationManager.IMPORTANCE_LOW);
			channel.setLockscreenVisibility(Notification.VISIBILITY_SECRET);
			channel.setShowBadge(false);
			channel.enableLights(false);
			channel.enableVibration(false);
			notificationManager.createNotificationChannel(channel);
		}
		// The field initialiser runs before broadcastListener is assigned, so the map gets its
		// status callback here. A map that is null or equal to AudioCacheMap.EMPTY is replaced
		// first.
		if (cache == null || cache == AudioCacheMap.EMPTY)
			cache = new AudioCacheMap(defaultCapacity(), cacheListener);
		cache.statusCallback = broadcastListener;
		if (downloaderReceiver == null)
		{
			IntentFilter f = new IntentFilter("com.fenvavio.AbdullahAlFarwan.FileDownloader.broadcast.DOWNLOADED");
			f.addAction("com.fenvavio.AbdullahAlFarwan.FileDownloader.broadcast.DOWNLOADING");
			f.addAction("com.fenvavio.AbdullahAlFarwan.FileDownloader.broadcast.PROGRESS");
			f.addAction("com.fenvavio.AbdullahAlFarwan.FileDownloader.broadcast.CANCELLED");
			f.addAction("com.fenvavio.AbdullahAlFarwan.FileDownloader.broadcast.ERROR");
			f.addCategory(Intent.CATEGORY_DEFAULT);
			downloaderReceiver = new FileDownloaderReceiver();
			if (downloaderReceiver != null)
			{
				broadcastManager.registerReceiver(downloaderReceiver, f);
			}
		}
		if (saverReceiver == null)
		{
			IntentFilter f = new IntentFilter("com.fenvavio.AbdullahAlFarwan.AudioCacheSaver.broadcast.SAVED");
			f.addAction("com.fenvavio.AbdullahAlFarwan.AudioCacheSaver.broadcast.CANCELLED");
			f.addAction("com.fenvavio.AbdullahAlFarwan.AudioCacheSaver.broadcast.ERROR");
			f.addCategory(Intent.CATEGORY_DEFAULT);
			saverReceiver = new AudioCacheSaverReceiver();
			if (saverReceiver != null)
			{
				broadcastManager.registerReceiver(saverReceiver, f);
				// Registering the saver receiver also resets savingName, so no save is treated as
				// still running.
				savingName = "";
			}
		}

		if (loaderReceiver == null)
		{
			IntentFilter f = new IntentFilter("com.fenvavio.AbdullahAlFarwan.AudioCacheLoader.broadcast.LOADED");
			f.addAction("com.fenvavio.AbdullahAlFarwan.AudioCacheLoader.broadcast.FILE_NOT_FOUND");
			f.addAction("com.fenvavio.AbdullahAlFarwan.AudioCacheLoader.broadcast.CANCELLED");
			f.addAction("com.fenvavio.AbdullahAlFarwan.AudioCacheLoader.broadcast.ERROR");
			f.addCategory(Intent.CATEGORY_DEFAULT);
			loaderReceiver = new AudioCacheLoaderReceiver();
			if (loaderReceiver != null)
			{
				broadcastManager.registerReceiver(loaderReceiver, f);
				// The same reset for loads, so startLoader accepts any name.
				loadingName = "";
			}
		}
		if (updaterReceiver == null)
		{
			IntentFilter f = new IntentFilter("com.fenvavio.AbdullahAlFarwan.AudioCacheUpdater.broadcast.SAVED");
			f.addAction("com.fenvavio.AbdullahAlFarwan.AudioCacheUpdater.broadcast.CANCELLED");
			f.addAction("com.fenvavio.AbdullahAlFarwan.AudioCacheUpdater.broadcast.ERROR");
			f.addCategory(Intent.CATEGORY_DEFAULT);
			updaterReceiver = new AudioCacheUpdaterReceiver();
			if (updaterReceiver != null)
			{
				broadcastManager.registerReceiver(updaterReceiver, f);
			}
		}
	}

	/**
	 * Receivers are unregistered first, so outcomes that arrive after this point are not handled.
	 * saveIfChanged then starts one last save if needed. The callbacks are detached last, because
	 * the map may stay in caches after this instance is gone.
	 */
	@Override
	public void onDestroy()
	{
		if (downloaderReceiver != null)
		{
			broadcastManager.unregisterReceiver(downloaderReceiver);
			downloaderReceiver = null;
		}
		if (saverReceiver != null)
		{
			broadcastManager.unregisterReceiver(saverReceiver);
			saverReceiver = null;
			savingName = "";
		}
		if (loaderReceiver != null)
		{
			broadcastManager.unregisterReceiver(loaderReceiver);
			loaderReceiver = null;
			loadingName = "";
		}
		if (updaterReceiver != null)
		{
			broadcastManager.unregisterReceiver(updaterReceiver);
			updaterReceiver = null;
		}
		saveIfChanged();
		if (cache != null)
		{
			cache.statusCallback = null;
			cache.deleteCallback = null;
		}
		cache = null;
		super.onDestroy();
	}

	@Override
	public void onTaskRemoved(Intent rootIntent)
	{
		super.onTaskRemoved(rootIntent);
	}

	@Override
	public void onLowMemory()
	{
		super.onLowMemory();
	}

	private void broadcastAlreadyInCache(String fromUri, String toPath)
	{
		Intent i = new Intent();
		i.setAction("com.fenvavio.AbdullahAlFarwan.AudioCache.broadcast.ALREADY_IN_CACHE");
		i.addCategory(Intent.CATEGORY_DEFAULT);
		i.putExtra("com.fenvavio.AbdullahAlFarwan.extra.FROM_URI", fromUri);
		i.putExtra("com.fenvavio.AbdullahAlFarwan.extra.TO_PATH", toPath);
		broadcastManager.sendBroadcast(i);
	}

	/**
	 * Shared by the channel made in onCreate and the builder below, so download notifications land
	 * in that low-importance channel.
	 */
	static final String CHANNEL_ID = "audio_cache";

	/**
	 * One builder is reused for the life of the service. Each download and progress update changes
	 * its text and progress, and setOnlyAlertOnce keeps those updates from alerting again.
	 */
	private NotificationCompat.Builder getNotificationBuilder()
	{
		if (notificationBuilder == null)
			notificationBuilder = new NotificationCompat.Builder(getApplicationContext(), CHANNEL_ID)
				.setContentTitle(getString(R.string.status_downloading)).setCategory("service")
				.setSmallIcon(android.R.drawable.stat_sys_download).setTicker("").setOnlyAlertOnce(true).setOngoing(true)
				.setShowWhen(false);
		return notificationBuilder;
	}

	/**
	 * Adding a key that is already present changes nothing, because the ArraySet keeps one copy of
	 * each key.
	 */
	private void addPending(String file)
	{
		if (pendingDownloads == null)
			pendingDownloads = new ArraySet<>();
		pendingDownloads.add(file);
	}

	/**
	 * Like the setters below, this does nothing when there is no active map, for example after
	 * onDestroy.
	 */
	public final void setItemPriority(String key, int priority)
	{
		if (cache != null)
		{
			cache.setPriority(key, priority);
		}
	}

	public final void setItemStatusAt(String key, int priority, ItemStatus status)
	{
		if (cache != null)
		{
			cache.setStatusAt(key, priority, status);
		}
	}

	public final void setItemStatus(String key, ItemStatus status)
	{
		if (cache != null)
		{
			cache.setStatus(key, status);
		}
	}

	/**
	 * Sends ERROR with an empty FILE extra and no message, for failures that have no key or text.
	 */
	final void broadcastError()
	{
		Intent i = new Intent();
		i.setAction("com.fenvavio.AbdullahAlFarwan.AudioCache.broadcast.ERROR");
		i.addCategory(Intent.CATEGORY_DEFAULT);
		i.putExtra("com.fenvavio.AbdullahAlFarwan.extra.FILE", "");
		broadcastManager.sendBroadcast(i);
	}

	public final void setItemPinned(String key, boolean pinned)
	{
		if (cache != null)
			cache.setPinned(key, pinned);
	}

	final void broadcastErrorMessage(String key, String message)
	{
		Intent i = new Intent();
		i.setAction("com.fenvavio.AbdullahAlFarwan.AudioCache.broadcast.ERROR");
		i.addCategory(Intent.CATEGORY_DEFAULT);
		i.putExtra("com.fenvavio.AbdullahAlFarwan.extra.ERROR_MESSAGE", message);
		i.putExtra("com.fenvavio.AbdullahAlFarwan.extra.FILE", key);
		broadcastManager.sendBroadcast(i);
	}

	final void broadcastDownloaded(String fromUri, String toPath)
	{
		Intent i = new Intent();
		i.setAction("com.fenvavio.AbdullahAlFarwan.AudioCache.broadcast.DOWNLOADED");
		i.addCategory(Intent.CATEGORY_DEFAULT);
		i.putExtra("com.fenvavio.AbdullahAlFarwan.extra.FROM_URI", fromUri);
		i.putExtra("com.fenvavio.AbdullahAlFarwan.extra.TO_PATH", toPath);
		broadcastManager.sendBroadcast(i);
	}

	final void broadcastDeleted(String fromUri, String toPath)
	{
		Intent i = new Intent();
		i.setAction("com.fenvavio.AbdullahAlFarwan.AudioCache.broadcast.DELETED");
		i.addCategory(Intent.CATEGORY_DEFAULT);
		i.putExtra("com.fenvavio.AbdullahAlFarwan.extra.FROM_URI", fromUri);
		i.putExtra("com.fenvavio.AbdullahAlFarwan.extra.TO_PATH", toPath);
		broadcastManager.sendBroadcast(i);
	}

	/**
	 * A null url and an absent set both give false.
	 */
	final boolean isPending(String url)
	{
		if (pendingDownloads != null)
		{
			if (url != null && pendingDownloads.contains(url))
				return true;
		}
		return false;
	}

	/**
	 * Returns an empty string when there is no active map.
	 */
	public final String getCacheDirectory()
	{
		String value = "";
		if (cache != null)
			value = cache.getDirectory();
		return value;
	}

	/**
	 * Same as download without overwrite, autoplay or an autoplay intent.
	 */
	public final boolean queueDownload(String key)
	{
		return download(key, false, false, null);
	}

	/**
	 * Returns true when the key is already pending, a download was started, or the cached file is
	 * on disk. Returns false for no map, an empty key, or no network when a download is needed.
	 * Example: a cached key whose file was removed goes to the last branch, gets a new path and is
	 * fetched again. An uncached key goes to the first branch.
	 */
	public final boolean download(String key, boolean overwrite, boolean autoplay, PendingIntent autoplayIntent)
	{
		boolean isPending = isPending(key);
		if (isPending)
			return true;
		if (cache != null && key != null && key.length() > 0)
		{
			if (overwrite || !cache.isCached(key))
			{

				if (NetworkChecker.isAvailable())
				{
					// QUEUED goes through the map's status callback, which also stamps
					// lastChangeTime and so marks the cache as changed.
					cache.setStatus(key, ItemStatus.QUEUED);
					File parent = new File(cache.getDirectory());
					parent.mkdirs();
					// The directory is created before a path inside it is allocated. The path is
					// stored on the entry, and TO_PATH reads it back through getCachePath.
					String path = cache.allocatePath(key);
					cache.setPath(key, path);
					Intent serviceIntent = new Intent(this, FileDownloader.class);
					serviceIntent.putExtra("com.fenvavio.AbdullahAlFarwan.extra.FROM_URI", key);
					serviceIntent.putExtra("com.fenvavio.AbdullahAlFarwan.extra.TO_PATH", cache.getCachePath(key));
					serviceIntent.putExtra("com.fenvavio.AbdullahAlFarwan.extra.ACCEPT_HEADER", "audio/*");
					serviceIntent.putExtra("com.fenvavio.AbdullahAlFarwan.extra.AUTOPLAY", autoplay);
					// Tags the download with the name of the cache that is active now.
					// FileDownloaderReceiver compares this tag with currentName to tell whether a
					// result belongs to the active map.
					serviceIntent.putExtra("com.fenvavio.AbdullahAlFarwan.extra.AUDIO_CACHE_FILENAME", currentName);
					serviceIntent.putExtra("com.fenvavio.AbdullahAlFarwan.extra.TIMESTAMP", System.currentTimeMillis());
					if (autoplayIntent != null)
						serviceIntent.putExtra("com.fenvavio.AbdullahAlFarwan.extra.AUTOPLAY_INTENT", autoplayIntent);
					serviceIntent.putExtra("com.fenvavio.AbdullahAlFarwan.extra.OVERWRITE", false);
					ArrayList<String> unacceptableMimeTypes = new ArrayList<String>();
					unacceptableMimeTypes.add("text/html");
					serviceIntent.putStringArrayListExtra("com.fenvavio.AbdullahAlFarwan.extra.UNACCEPTABLE_MIME_TYPES",
						unacceptableMimeTypes);
					// The counter and notification are set before the downloader starts. Each
					// started download therefore has its own increment for a later completion to
					// undo.
					showForeground(getNotificationBuilder().setContentText("").build());
					startService(serviceIntent);

					// From here on, repeat calls for this key return true at once, until a
					// completion, cancel or error removes it.
					addPending(key);
					return true;
				}
				else
				{
					return false;
				}
			}
			else
			{
				// The key is cached according to the map. Only the file on disk decides between
				// reporting READY and downloading again.
				String path = cache.getCachePath(key);
				File f = new File(path);
				if (f.exists())
				{
					cache.setStatus(key, ItemStatus.READY);
					broadcastAlreadyInCache(key, path);
					return true;
				}
				else
				{
					// The file is gone, so it is fetched again on a newly allocated path. Without
					// a network this falls through to return false.
					if (NetworkChecker.isAvailable())
					{
						cache.setStatus(key, ItemStatus.QUEUED);
						File parent = new File(cache.getDirectory());
						parent.mkdirs();
						path = cache.allocatePath(key);
						cache.setPath(key, path);
						Intent serviceIntent = new Intent(this, FileDownloader.class);
						serviceIntent.putExtra("com.fenvavio.AbdullahAlFarwan.extra.FROM_URI", key);
						serviceIntent.putExtra("com.fenvavio.AbdullahAlFarwan.extra.TO_PATH", cache.getCachePath(key));
						serviceIntent.putExtra("com.fenvavio.AbdullahAlFarwan.extra.ACCEPT_HEADER", "audio/*");
						serviceIntent.putExtra("com.fenvavio.AbdullahAlFarwan.extra.AUTOPLAY", autoplay);
						serviceIntent.putExtra("com.fenvavio.AbdullahAlFarwan.extra.AUDIO_CACHE_FILENAME", currentName);
						serviceIntent.putExtra("com.fenvavio.AbdullahAlFarwan.extra.TIMESTAMP", System.currentTimeMillis());
						if (autoplayIntent != null)
							serviceIntent.putExtra("com.fenvavio.AbdullahAlFarwan.extra.AUTOPLAY_INTENT", autoplayIntent);
						serviceIntent.putExtra("com.fenvavio.AbdullahAlFarwan.extra.OVERWRITE", false);
						ArrayList<String> unacceptableMimeTypes = new ArrayList<String>();
						unacceptableMimeTypes.add("text/html");
						serviceIntent.putStringArrayListExtra("com.fenvavio.AbdullahAlFarwan.extra.UNACCEPTABLE_MIME_TYPES",
							unacceptableMimeTypes);
						showForeground(getNotificationBuilder().setContentText("").build());
						startService(serviceIntent);

						addPending(key);
						return true;
					}
				}
			}
		}
		return false;
	}

	/**
	 * Returns true as soon as the key is cached, although the file deletion itself finishes later
	 * and reports through broadcasts. Returns false with no network, which is checked before
	 * anything else. A cached key with an empty path still returns true without changing anything.
	 */
	public final boolean deleteCache(final String key)
	{
		boolean success = false;
		if (cache != null)
		{
			if (key != null && key.length() > 0)
			{
				if (!NetworkChecker.isAvailable())
					return false;
				boolean isCached = cache.isCached(key);
				if (isCached)
				{
					final String path = cache.getCachePath(key);
					if (path != null && path.length() > 0)
					{
						File file = new File(path);
						boolean exists = file.exists();
						if (exists)
						{
							// On success the entry is unpinned and reset to READY, and DELETED is
							// broadcast. On failure an error message naming the path is sent and
							// the entry is left as it was.
							FileDeleteTask deleteTask = new FileDeleteTask((deleted) -> {
								if (deleted)
								{
									cache.setPinned(key, false);
									cache.setStatus(key, ItemStatus.READY);
									broadcastDeleted(key, path);
								}
								else
								{
									broadcastErrorMessage(key, getString(R.string.unable_to_delete_file, path));
								}
							});
							deleteTask.execute(path);
						}
						else
						{
							// The file is already gone, so only the entry is reset, and no DELETED
							// broadcast is sent.
							cache.setPinned(key, false);
							cache.setStatus(key, ItemStatus.READY);
						}
					}
					success = true;
				}
			}
		}
		return success;
	}

	/**
	 * With no active map this returns CacheItem.empty() rather than null.
	 */
	public final CacheItem getCacheItem(final String key)
	{
		if (cache != null)
		{
			return cache.getItem(key);
		}
		return CacheItem.empty();
	}

	public final boolean hasItem(final String key)
	{
		boolean value = false;
		if (cache != null)
			value = cache.contains(key);
		return value;
	}

	/**
	 * Uses the map's isCached, which download and deleteCache also use, unlike hasItem, which uses
	 * contains.
	 */
	public final boolean isInCache(final String key)
	{
		boolean value = false;
		if (cache != null)
			value = cache.isCached(key);
		return value;
	}

	/**
	 * Returns an empty string when there is no active map, as getItemPath does.
	 */
	public final String getCachePath(final String key)
	{
		String value = "";
		if (cache != null)
			value = cache.getCachePath(key);
		return value;
	}

	public final String getItemPath(final String key)
	{
		String value = "";
		if (cache != null)
			value = cache.getItemPath(key);
		return value;
	}

	final void broadcastLoaded(String filename)
	{
		Intent i = new Intent();
		i.setAction("com.fenvavio.AbdullahAlFarwan.AudioCache.broadcast.LOADED");
		i.addCategory(Intent.CATEGORY_DEFAULT);
		i.putExtra("com.fenvavio.AbdullahAlFarwan.extra.FILENAME", filename);
		broadcastManager.sendBroadcast(i);
	}

	final void broadcastCancelled(String filename)
	{
		Intent i = new Intent();
		i.setAction("com.fenvavio.AbdullahAlFarwan.AudioCache.broadcast.CANCELLED");
		i.addCategory(Intent.CATEGORY_DEFAULT);
		i.putExtra("com.fenvavio.AbdullahAlFarwan.extra.FILENAME", filename);
		broadcastManager.sendBroadcast(i);
	}

	/**
	 * Handles the three saver outcomes, but only for the name in savingName. Each outcome clears
	 * savingName and starts any queued load. Only SAVED moves lastSavedTime, so a cancelled or
	 * failed save leaves hasChanged true and the next saveIfChanged tries again.
	 */
	public class AudioCacheSaverReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			String action = intent.getAction();
			if ("com.fenvavio.AbdullahAlFarwan.AudioCacheSaver.broadcast.SAVED".equals(action))
			{
				String filename = intent.getStringExtra("com.fenvavio.AbdullahAlFarwan.extra.FILENAME");
				if (filename != null && filename.equals(savingName))
				{
					// Uses the start time of the save, not the time of arrival, so changes made
					// while saving still count.
					lastSavedTime = savingTime;
					{
						Intent i = new Intent();
						i.setAction("com.fenvavio.AbdullahAlFarwan.AudioCache.broadcast.SAVED");
						i.addCategory(Intent.CATEGORY_DEFAULT);
						i.putExtra("com.fenvavio.AbdullahAlFarwan.extra.FILENAME", filename);
						broadcastManager.sendBroadcast(i);
					}
					savingName = "";

					if (queuedName != null && queuedName.length() > 0)
					{
						startLoader(queuedName);
						queuedName = "";
					}
				}
			}
			else if ("com.fenvavio.AbdullahAlFarwan.AudioCacheSaver.broadcast.CANCELLED".equals(action))
			{
				String filename = intent.getStringExtra("com.fenvavio.AbdullahAlFarwan.extra.FILENAME");
				if (filename != null && filename.equals(savingName))
				{
					broadcastCancelled(filename);
					savingName = "";
					if (queuedName != null && queuedName.length() > 0)
					{
						startLoader(queuedName);
						queuedName = "";
					}
				}
			}
			else if ("com.fenvavio.AbdullahAlFarwan.AudioCacheSaver.broadcast.ERROR".equals(action))
			{
				String filename = intent.getStringExtra("com.fenvavio.AbdullahAlFarwan.extra.FILENAME");
				if (filename != null && filename.equals(savingName))
				{
					broadcastError();
					savingName = "";
					if (queuedName != null && queuedName.length() > 0)
					{
						startLoader(queuedName);
						queuedName = "";
					}
				}
			}
		}
	}

	/**
	 * Handles results from the updater service, which records downloads tagged with a cache that
	 * is not active. When the key is pending, it removes the pending entry and lowers the counter,
	 * as the downloader receiver does. SAVED also fires autoplay and broadcasts DOWNLOADED.
	 * CANCELLED and ERROR only do the bookkeeping.
	 */
	public class AudioCacheUpdaterReceiver extends BroadcastReceiver
	{
		@SuppressWarnings("deprecation")
		@Override
		public void onReceive(Context context, Intent intent)
		{
			String action = intent.getAction();
			if ("com.fenvavio.AbdullahAlFarwan.AudioCacheUpdater.broadcast.SAVED".equals(action))
			{
				String fromUri = intent.getStringExtra("com.fenvavio.AbdullahAlFarwan.extra.KEY");
				if (fromUri != null && fromUri.length() > 0)
				{
					String toPath = intent.getStringExtra("com.fenvavio.AbdullahAlFarwan.extra.PATH");
					boolean autoplay = intent.getBooleanExtra("com.fenvavio.AbdullahAlFarwan.extra.AUTOPLAY", false);
					if (autoplay)
					{
						android.app.PendingIntent autoplayIntent = intent
							.getParcelableExtra("com.fenvavio.AbdullahAlFarwan.extra.AUTOPLAY_INTENT");
						if (autoplayIntent != null)
						{
							try
							{
								// A PendingIntent cancelled by its owner throws CanceledException
								// here. It is swallowed, so the download still counts as done,
								// just without autoplay.
								autoplayIntent.send();
							}
							catch (android.app.PendingIntent.CanceledException e)
							{
							}
						}
					}
					boolean isPending = isPending(fromUri);
					if (isPending)
					{
						if (pendingDownloads != null)
						{
							pendingDownloads.remove(fromUri);
							if (pendingDownloads.isEmpty())
								pendingDownloads = null;
						}
						// Broadcasts before the counter is lowered, so listeners hear of the file
						// before the service may save and leave the foreground.
						broadcastDownloaded(fromUri, toPath);

						// Example: two downloads running gives a counter of 2. This one lowers it
						// to 1 and the service stays in the foreground. The next one brings it to
						// 0, which triggers the save and stopForeground.
						activeDownloads--;
						if (activeDownloads <= 0)
						{
							activeDownloads = 0;
							saveIfChanged();
							stopForeground(true);
						}
					}
					else
					{
						broadcastDownloaded(fromUri, toPath);
					}
				}
			}
			else if ("com.fenvavio.AbdullahAlFarwan.AudioCacheUpdater.broadcast.CANCELLED".equals(action))
			{
				String key = intent.getStringExtra("com.fenvavio.AbdullahAlFarwan.extra.KEY");
				if (key != null && key.length() > 0)
				{
					boolean isPending = isPending(key);
					if (isPending)
					{
						if (pendingDownloads != null)
						{
							pendingDownloads.remove(key);
							if (pendingDownloads.isEmpty())
								pendingDownloads = null;
						}

						activeDownloads--;
						if (activeDownloads <= 0)
						{
							activeDownloads = 0;
							saveIfChanged();
							stopForeground(true);
						}
					}
				}
			}
			else if ("com.fenvavio.AbdullahAlFarwan.AudioCacheUpdater.broadcast.ERROR".equals(action))
			{
				String key = intent.getStringExtra("com.fenvavio.AbdullahAlFarwan.extra.KEY");
				if (key != null && key.length() > 0)
				{
					boolean isPending = isPending(key);
					if (isPending)
					{
						if (pendingDownloads != null)
						{
							pendingDownloads.remove(key);
							if (pendingDownloads.isEmpty())
								pendingDownloads = null;
						}

						activeDownloads--;
						if (activeDownloads <= 0)
						{
							activeDownloads = 0;
							saveIfChanged();
							stopForeground(true);
						}
					}
				}
			}
		}
	}

	/**
	 * Matches each downloader event with the active cache. An event applies when its
	 * AUDIO_CACHE_FILENAME equals currentName or the active map already holds the key. Events for
	 * other keys are dropped, except that a finished download tagged with another cache is passed
	 * to the updater service.
	 */
	public class FileDownloaderReceiver extends BroadcastReceiver
	{
		@SuppressWarnings("deprecation")
		@Override
		public void onReceive(Context context, Intent intent)
		{
			String action = intent.getAction();
			boolean isCurrent = false;

			String filename = intent.getStringExtra("com.fenvavio.AbdullahAlFarwan.extra.AUDIO_CACHE_FILENAME");
			if (filename != null && filename.equals(currentName))
				isCurrent = true;
			else
				isCurrent = false;
			if ("com.fenvavio.AbdullahAlFarwan.FileDownloader.broadcast.DOWNLOADING".equals(action))
			{
				String fromUri = intent.getStringExtra("com.fenvavio.AbdullahAlFarwan.extra.FROM_URI");
				// A download reported here but started elsewhere joins pendingDownloads without
				// raising the counter. Its later decrement then clamps at zero. Example: counter
				// 0, decrement to -1, reset to 0, and stopForeground.
				if (fromUri != null && fromUri.length() > 0 && (isCurrent || cache.contains(fromUri)))
				{
					String path = intent.getStringExtra("com.fenvavio.AbdullahAlFarwan.extra.TO_PATH");
					cache.setStatus(fromUri, ItemStatus.DOWNLOADING);
					addPending(fromUri);
					Intent i = new Intent();
					i.setAction("com.fenvavio.AbdullahAlFarwan.AudioCache.broadcast.DOWNLOADING");
					i.addCategory(Intent.CATEGORY_DEFAULT);
					i.putExtra("com.fenvavio.AbdullahAlFarwan.extra.FROM_URI", fromUri);
					i.putExtra("com.fenvavio.AbdullahAlFarwan.extra.TO_PATH", path);
					broadcastManager.sendBroadcast(i);
				}
			}
			if ("com.fenvavio.AbdullahAlFarwan.FileDownloader.broadcast.DOWNLOADED".equals(action))
			{
				String fromUri = intent.getStringExtra("com.fenvavio.AbdullahAlFarwan.extra.FROM_URI");
				if (fromUri != null && fromUri.length() > 0)
				{
					if (isCurrent || cache.contains(fromUri))
					{
						String toPath = intent.getStringExtra("com.fenvavio.AbdullahAlFarwan.extra.TO_PATH");
						// The finished file is pinned before its status becomes DOWNLOADED.
						cache.setPinned(fromUri, true);
						cache.setStatus(fromUri, ItemStatus.DOWNLOADED);

						boolean autoplay = intent.getBooleanExtra("com.fenvavio.AbdullahAlFarwan.extra.AUTOPLAY", false);
						if (autoplay)
						{
							android.app.PendingIntent autoplayIntent = intent.getParcelableExtra("com.fenvavio.AbdullahAlFarwan.extra.AUTOPLAY_INTENT");
							if (autoplayIntent != null)
							{
								try
								{
									autoplayIntent.send();
								}
								catch (android.app.PendingIntent.CanceledException e)
								{
								}
							}
						}
						// A download tagged with the current cache counts as pending even if it is
						// missing from pendingDownloads, so it always lowers the counter.
						boolean isPending = isCurrent || isPending(fromUri);
						// The key is removed whether or not it counted as pending.
						if (pendingDownloads != null)
						{
							pendingDownloads.remove(fromUri);
							if (pendingDownloads.isEmpty())
								pendingDownloads = null;
						}
						broadcastDownloaded(fromUri, toPath);
						if (isPending)
						{
							activeDownloads--;
							if (activeDownloads <= 0)
							{
								activeDownloads = 0;
								saveIfChanged();
								stopForeground(true);
							}
						}
					}
					// downloads for another cache file are recorded by the updater service
					if (!isCurrent)
					{
						// Needs a cache name, key and path, all non-empty. Every extra of the
						// downloader broadcast is copied, autoplay included, and then the name,
						// KEY and PATH are set explicitly for the updater.
						String toPath = intent.getStringExtra("com.fenvavio.AbdullahAlFarwan.extra.TO_PATH");
						if (filename != null && !filename.isEmpty() && fromUri != null && !fromUri.isEmpty() && toPath != null
							&& !toPath.isEmpty())
						{
							final Context ctx = getApplicationContext();
							Intent intentService = new Intent("com.fenvavio.AbdullahAlFarwan.AudioCacheUpdater.action.SET_DOWNLOADED", null, ctx, AudioCacheUpdater.class);
							if(intent != null)
								intentService.putExtras(intent.getExtras());
							intentService.putExtra("com.fenvavio.AbdullahAlFarwan.extra.AUDIO_CACHE_FILENAME", filename);
							intentService.putExtra("com.fenvavio.AbdullahAlFarwan.extra.KEY", fromUri);
							intentService.putExtra("com.fenvavio.AbdullahAlFarwan.extra.PATH", toPath);
							ContextCompat.startForegroundService(AudioCacheService.this, intentService);
						}
					}
				}
			}
			else if ("com.fenvavio.AbdullahAlFarwan.FileDownloader.broadcast.PROGRESS".equals(action))
			{
				String fromUri = intent.getStringExtra("com.fenvavio.AbdullahAlFarwan.extra.FROM_URI");
				if (fromUri != null && fromUri.length() > 0 && (isCurrent || cache.contains(fromUri)))
				{
					// Missing byte counts default to zero. Both counts are cast to int for
					// setProgress.
					long progressBytes = intent.getLongExtra("com.fenvavio.AbdullahAlFarwan.extra.PROGRESS_BYTES", 0);
					long totalBytes = intent.getLongExtra("com.fenvavio.AbdullahAlFarwan.extra.TOTAL_BYTES", 0);
					String toPath = intent.getStringExtra("com.fenvavio.AbdullahAlFarwan.extra.TO_PATH");
					String fileName = "";
					// Shows only the last path segment, cut after the last '/' or, if there is
					// none, after the last '\\'. Example: "dir/sub/track.mp3" shows "track.mp3". A
					// path with neither separator is shown whole.
					if (toPath != null)
					{
						fileName = toPath;
						int index = fileName.lastIndexOf('/');
						if (index < 0)
							index = fileName.lastIndexOf('\\');
						if (index >= 0)
						{
							index++;
							fileName = fileName.substring(index);
						}
					}
					Notification notification = getNotificationBuilder().setContentText(fileName)
						.setProgress((int) totalBytes, (int) progressBytes, false).build();
					// Posts under the same id as startForeground, so the foreground notification
					// itself shows the progress.
					notificationManager.notify(R.id.audio_download_notification, notification);
				}
			}
			else if ("com.fenvavio.AbdullahAlFarwan.FileDownloader.broadcast.CANCELLED".equals(action))
			{
				String fromUri = intent.getStringExtra("com.fenvavio.AbdullahAlFarwan.extra.FROM_URI");
				if (fromUri != null && fromUri.length() > 0 && (isCurrent || cache.contains(fromUri)))
				{
					// The status is set before the bookkeeping, so listeners see CANCELLED even
					// when the key was not pending.
					cache.setStatus(fromUri, ItemStatus.CANCELLED);
					if (isCurrent || isPending(fromUri))
					{
						if (pendingDownloads != null)
						{
							pendingDownloads.remove(fromUri);
							if (pendingDownloads.isEmpty())
								pendingDownloads = null;
						}
						activeDownloads--;
						if (activeDownloads <= 0)
						{
							activeDownloads = 0;
							saveIfChanged();
							stopForeground(true);
						}
					}
				}
			}
			else if ("com.fenvavio.AbdullahAlFarwan.FileDownloader.broadcast.ERROR".equals(action))
			{
				String fromUri = intent.getStringExtra("com.fenvavio.AbdullahAlFarwan.extra.FROM_URI");
				if (fromUri != null && fromUri.length() > 0 && (isCurrent || cache.contains(fromUri)))
				{
					// A non-empty ERROR_MESSAGE is sent with the key. Otherwise a generic error
					// with an empty FILE extra is sent.
					cache.setStatus(fromUri, ItemStatus.ERROR);
					String message = intent.getStringExtra("com.fenvavio.AbdullahAlFarwan.extra.ERROR_MESSAGE");
					if (message != null && message.length() > 0)
						broadcastErrorMessage(fromUri, message);
					else
						broadcastError();
					if (isCurrent || isPending(fromUri))
					{
						if (pendingDownloads != null)
						{
							pendingDownloads.remove(fromUri);
							if (pendingDownloads.isEmpty())
								pendingDownloads = null;
						}
						activeDownloads--;
						if (activeDownloads <= 0)
						{
							activeDownloads = 0;
							saveIfChanged();
							stopForeground(true);
						}
					}
				}
			}
		}
	}

	/**
	 * Handles loader outcomes in two modes. A normal load only takes effect for currentName. A
	 * MERGE_AND_DELETE load folds another cache file into the active one. In that mode the file is
	 * deleted, flagged as not found and dropped from caches.
	 */
	public class AudioCacheLoaderReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			String action = intent.getAction();
			if ("com.fenvavio.AbdullahAlFarwan.AudioCacheLoader.broadcast.LOADED".equals(action))
			{
				String filename = intent.getStringExtra("com.fenvavio.AbdullahAlFarwan.extra.FILENAME");
				if (filename != null && filename.length() > 0)
				{
					boolean mergeAndDelete = intent.getBooleanExtra("com.fenvavio.AbdullahAlFarwan.extra.MERGE_AND_DELETE", false);
					if (mergeAndDelete)
					{
						// merge the loaded cache into the current one, then delete its file
						boolean didMerge = false;
						if (filename != null && filename.length() > 0 && !filename.equals(currentName))
						{
							// mergeFrom is called on the loaded map with the active map as its
							// argument. The loaded map then becomes active and is registered under
							// currentName, not under its own file name.
							AudioCacheMap cache = getCache(filename);
							if (cache != null)
							{
								cache.deleteCallback = cacheListener;
								cache.statusCallback = broadcastListener;
								if (cache != AudioCacheService.this.cache && AudioCacheService.this.cache != null)
									cache.mergeFrom(AudioCacheService.this.cache);
								AudioCacheService.this.cache = cache;
								putCache(currentName, AudioCacheService.this.cache);
								File file = getFileStreamPath(filename);
								String path = file.getAbsolutePath();
								if (file.exists())
								{
									// The empty callback means a failed deletion is not reported.
									// The preference flag is written either way.
									FileDeleteTask deleteTask = new FileDeleteTask(deleted -> {
									});
									deleteTask.execute(path);
								}
								markNotFound(AudioCacheService.this, filename);
								if (filename != null && filename.length() > 0 && caches != null)
									caches.remove(filename);
								didMerge = true;
							}
						}
						if (didMerge)
						{
							// Marks the result as changed, so the next conditional save writes the
							// merged map under currentName.
							lastChangeTime = System.currentTimeMillis();
							broadcastLoaded(filename);
						}
					}
					else
					{
						// A LOADED broadcast for any name other than currentName is ignored here,
						// including a name still in loadingName.
						if (filename.equals(currentName))
						{
							// Finds the map registered earlier by selectCache or startSaver and
							// merges the entries collected in the meantime into it.
							selectCache(filename, true);
							if (filename.equals(queuedName))
								queuedName = "";
							// The loaded map plus the merged entries now differs from the file on
							// disk, so it is marked changed to be saved again.
							lastChangeTime = System.currentTimeMillis();
							broadcastLoaded(filename);
							loadingName = "";
						}
					}
				}
			}
			else if ("com.fenvavio.AbdullahAlFarwan.AudioCacheLoader.broadcast.CANCELLED".equals(action))
			{
				String filename = intent.getStringExtra("com.fenvavio.AbdullahAlFarwan.extra.FILENAME");
				if (filename != null && filename.equals(loadingName))
				{
					broadcastCancelled(filename);
					loadingName = "";
				}
			}
			else if ("com.fenvavio.AbdullahAlFarwan.AudioCacheLoader.broadcast.FILE_NOT_FOUND".equals(action))
			{
				String filename = intent.getStringExtra("com.fenvavio.AbdullahAlFarwan.extra.FILENAME");
				boolean mergeAndDelete = intent.getBooleanExtra("com.fenvavio.AbdullahAlFarwan.extra.MERGE_AND_DELETE", false);
				// For a merge, a missing file is only flagged in preferences, and no error is
				// broadcast.
				if (mergeAndDelete)
				{
					markNotFound(AudioCacheService.this, filename);
				}
				else
				{
					if (filename != null && filename.equals(loadingName))
					{
						broadcastError();
						loadingName = "";
					}
				}
			}
			else if ("com.fenvavio.AbdullahAlFarwan.AudioCacheLoader.broadcast.ERROR".equals(action))
			{
				String filename = intent.getStringExtra("com.fenvavio.AbdullahAlFarwan.extra.FILENAME");
				boolean mergeAndDelete = intent.getBooleanExtra("com.fenvavio.AbdullahAlFarwan.extra.MERGE_AND_DELETE", false);
				// A failed merge load is ignored, and no broadcast is sent.
				if (mergeAndDelete)
				{

				}
				else
				{
					if (filename != null && filename.equals(loadingName))
					{
						broadcastError();
						loadingName = "";
					}
				}
			}
		}
	}
}
