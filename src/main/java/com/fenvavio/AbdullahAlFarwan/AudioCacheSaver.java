/*
 * Persists the cache map registered with AudioCacheService to private storage on the IntentService
 * worker thread and reports the result by local broadcast. Its notification helper is also used by
 * AudioCacheUpdater, so both writers show the same foreground notice under one notification id.
 */
package com.fenvavio.AbdullahAlFarwan;

import android.app.IntentService;
import android.app.Notification;
import android.content.Context;
import android.content.Intent;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

import java.io.IOException;
import java.io.OutputStream;

/**
 * Started as a foreground service: writes the map registered as AudioCacheService.getCache(FILENAME)
 * to the private file FILENAME and answers SAVED, or ERROR, with FILENAME.
 */
public class AudioCacheSaver extends IntentService
{
	public AudioCacheSaver()
	{
		super("AudioCacheSaver");
	}

	/**
	 * The notification that the cache file services show while they write.
	 */
	static Notification notification(Context context)
	{
		// Built on AudioCacheService.CHANNEL_ID, so that notification channel must exist before
		// startForeground is called on Android 8 and later.
		return new NotificationCompat.Builder(context, AudioCacheService.CHANNEL_ID)
			.setContentTitle(context.getString(R.string.status_saving)).setSmallIcon(android.R.drawable.stat_sys_upload)
			.build();
	}

	@Override
	protected void onHandleIntent(Intent intent)
	{
		// The service enters the foreground before any work, so the write keeps running while the
		// app is in the background.
		startForeground(R.id.audio_cache_file_notification, notification(this));
		String filename = intent.getStringExtra("com.fenvavio.AbdullahAlFarwan.extra.FILENAME");
		AudioCacheMap map = AudioCacheService.getCache(filename);
		String result = "ERROR";
		// A file name with no registered map gives ERROR without touching the file.
		if (map != null)
		{
			// MODE_PRIVATE replaces whatever the file held before.
			try (OutputStream out = openFileOutput(filename, MODE_PRIVATE))
			{
				map.writeTo(out);
				result = "SAVED";
			}
			catch (IOException e)
			{
			}
		}
		// Also reached after a failed write, which the empty catch leaves as ERROR.
		Intent i = new Intent("com.fenvavio.AbdullahAlFarwan.AudioCacheSaver.broadcast." + result);
		i.addCategory(Intent.CATEGORY_DEFAULT);
		i.putExtra("com.fenvavio.AbdullahAlFarwan.extra.FILENAME", filename);
		LocalBroadcastManager.getInstance(this).sendBroadcast(i);
	}
}
