/*
 * Loads one saved cache file on the IntentService worker thread and reports the outcome as a local
 * broadcast whose action ends with the result name. A map reaches AudioCacheService only when
 * every line parses.
 */
package com.fenvavio.AbdullahAlFarwan;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;

/**
 * Reads the private cache file FILENAME into a new AudioCacheMap and registers it with
 * AudioCacheService.putCache. Answers LOADED, FILE_NOT_FOUND or ERROR with FILENAME and the
 * MERGE_AND_DELETE flag of the request.
 */
public class AudioCacheLoader extends IntentService
{
	public AudioCacheLoader()
	{
		super("AudioCacheLoader");
	}

	@Override
	protected void onHandleIntent(Intent intent)
	{
		String filename = intent.getStringExtra("com.fenvavio.AbdullahAlFarwan.extra.FILENAME");
		String result = "LOADED";
		// The map has no delete callback, so items dropped while reading past the default capacity
		// have their files deleted without notice.
		AudioCacheMap map = new AudioCacheMap(AudioCacheService.defaultCapacity(), null);
		// FileNotFoundException is a subclass of IOException, so it is caught first to report
		// FILE_NOT_FOUND rather than ERROR.
		try (InputStream in = openFileInput(filename))
		{
			map.readFrom(in);
			AudioCacheService.putCache(filename, map);
		}
		catch (FileNotFoundException e)
		{
			result = "FILE_NOT_FOUND";
		}
		catch (IOException e)
		{
			result = "ERROR";
		}
		Intent i = new Intent("com.fenvavio.AbdullahAlFarwan.AudioCacheLoader.broadcast." + result);
		i.addCategory(Intent.CATEGORY_DEFAULT);
		i.putExtra("com.fenvavio.AbdullahAlFarwan.extra.FILENAME", filename);
		// The loader does nothing with MERGE_AND_DELETE; it only echoes it, false by default, so
		// the receiver can decide what to do with the loaded map.
		i.putExtra("com.fenvavio.AbdullahAlFarwan.extra.MERGE_AND_DELETE",
			intent.getBooleanExtra("com.fenvavio.AbdullahAlFarwan.extra.MERGE_AND_DELETE", false));
		LocalBroadcastManager.getInstance(this).sendBroadcast(i);
	}
}
