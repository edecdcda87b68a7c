/*
 * Applies one finished download to a cache file other than the selected one and writes that file
 * back. It prefers the map registered with AudioCacheService, so an in-memory copy stays in step
 * with disk, and otherwise reads the file into a temporary map. The result broadcast echoes every
 * request extra.
 */
package com.fenvavio.AbdullahAlFarwan;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import com.fenvavio.AbdullahAlFarwan.CacheItem.ItemStatus;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * Started as a foreground service with SET_DOWNLOADED: records a download finished for the cache
 * file AUDIO_CACHE_FILENAME, which is not the selected one. KEY becomes DOWNLOADED and pinned at
 * PATH in the map registered for the file, or in the file's own contents, and the file is written.
 * Answers SAVED, or ERROR, with the request's extras (KEY, PATH, AUTOPLAY, AUTOPLAY_INTENT ...).
 */
public class AudioCacheUpdater extends IntentService
{
	public AudioCacheUpdater()
	{
		super("AudioCacheUpdater");
	}

	@Override
	protected void onHandleIntent(Intent intent)
	{
		// Any other action is ignored, before the service goes to the foreground.
		if (!"com.fenvavio.AbdullahAlFarwan.AudioCacheUpdater.action.SET_DOWNLOADED".equals(intent.getAction()))
			return;
		startForeground(R.id.audio_cache_file_notification, AudioCacheSaver.notification(this));
		String filename = intent.getStringExtra("com.fenvavio.AbdullahAlFarwan.extra.AUDIO_CACHE_FILENAME");
		String key = intent.getStringExtra("com.fenvavio.AbdullahAlFarwan.extra.KEY");
		String path = intent.getStringExtra("com.fenvavio.AbdullahAlFarwan.extra.PATH");
		String result = "ERROR";
		try
		{
			// With a registered map, the change also reaches that map's listeners through
			// setStatus.
			AudioCacheMap map = AudioCacheService.getCache(filename);
			if (map == null)
			{
				// The temporary map has no delete callback; lines past the default capacity drop
				// items and delete their files while it reads.
				map = new AudioCacheMap(AudioCacheService.defaultCapacity(), null);
				try (InputStream in = openFileInput(filename))
				{
					map.readFrom(in);
				}
				catch (FileNotFoundException e)
				{
					// No file yet: the download is the first item.
				}
			}
			// Only the file name is kept, because getCachePath resolves names against the cache
			// folder. Example: a PATH ending in /AudioCache/abc.mp3 stores abc.mp3.
			map.setPath(key, new File(path).getName());
			map.setPinned(key, true);
			// The status is set last, so a status listener already sees the path and the pin.
			map.setStatus(key, ItemStatus.DOWNLOADED);
			try (OutputStream out = openFileOutput(filename, MODE_PRIVATE))
			{
				map.writeTo(out);
			}
			// Reached only when both the read and the write succeeded; any IOException, including
			// one from a malformed line, leaves ERROR.
			result = "SAVED";
		}
		catch (IOException e)
		{
		}
		Intent i = new Intent("com.fenvavio.AbdullahAlFarwan.AudioCacheUpdater.broadcast." + result);
		i.addCategory(Intent.CATEGORY_DEFAULT);
		// All request extras are copied, so receivers get KEY, PATH and the autoplay extras back.
		i.putExtras(intent);
		LocalBroadcastManager.getInstance(this).sendBroadcast(i);
	}
}
