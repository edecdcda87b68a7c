/*
 * Downloads one file per queued request on the IntentService worker thread and reports each stage
 * as a local broadcast whose action ends with the stage name. Every broadcast carries all of the
 * request's extras, so receivers can match it to their request. The writing flag decides the
 * cleanup: a failure after the output file is opened deletes it, while a failure before that
 * leaves any existing file alone.
 */
package com.fenvavio.AbdullahAlFarwan;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Locale;

/**
 * Fetches FROM_URI into the file TO_PATH, one request after another, sending ACCEPT_HEADER as
 * Accept. Answers DOWNLOADING, PROGRESS (PROGRESS_BYTES, TOTAL_BYTES) and DOWNLOADED, or ERROR with
 * ERROR_MESSAGE, each carrying the request's extras. A failed download leaves no file behind.
 */
public class FileDownloader extends IntentService
{
	public FileDownloader()
	{
		super("FileDownloader");
	}

	/**
	 * A new intent each time, so PROGRESS extras added to one never appear on another.
	 */
	private Intent answer(Intent request, String result)
	{
		Intent i = new Intent("com.fenvavio.AbdullahAlFarwan.FileDownloader.broadcast." + result);
		i.addCategory(Intent.CATEGORY_DEFAULT);
		return i.putExtras(request);
	}

	@Override
	protected void onHandleIntent(Intent intent)
	{
		LocalBroadcastManager broadcastManager = LocalBroadcastManager.getInstance(this);
		String fromUri = intent.getStringExtra("com.fenvavio.AbdullahAlFarwan.extra.FROM_URI");
		File file = new File(intent.getStringExtra("com.fenvavio.AbdullahAlFarwan.extra.TO_PATH"));
		boolean writing = false;
		try
		{
			// Without OVERWRITE, an existing file ends the request with only an ERROR broadcast,
			// and it stays on disk because writing is still false.
			if (file.exists() && !intent.getBooleanExtra("com.fenvavio.AbdullahAlFarwan.extra.OVERWRITE", false))
				throw new IOException("File exists: " + file);
			broadcastManager.sendBroadcast(answer(intent, "DOWNLOADING"));
			HttpURLConnection connection = (HttpURLConnection) new URL(fromUri).openConnection();
			try
			{
				String accept = intent.getStringExtra("com.fenvavio.AbdullahAlFarwan.extra.ACCEPT_HEADER");
				if (accept != null)
					connection.setRequestProperty("Accept", accept);
				int code = connection.getResponseCode();
				// Only 2xx responses continue; any other code becomes ERROR with the code in the
				// message.
				if (code < 200 || code > 299)
					throw new IOException("HTTP " + code + " for " + fromUri);
				String type = connection.getContentType();
				ArrayList<String> unacceptable = intent
					.getStringArrayListExtra("com.fenvavio.AbdullahAlFarwan.extra.UNACCEPTABLE_MIME_TYPES");
				// Entries match as prefixes of the lowercased Content-Type, so they must be
				// lowercase. Example: Text/HTML; charset=UTF-8 becomes text/html; charset=utf-8
				// and matches the entry text/html.
				if (type != null && unacceptable != null)
					for (String u : unacceptable)
						if (type.toLowerCase(Locale.ROOT).startsWith(u))
							throw new IOException("Unacceptable type " + type + " for " + fromUri);
				// -1 when the server sends no length; receivers then get a TOTAL_BYTES of -1.
				long total = connection.getContentLengthLong();
				// Set just before FileOutputStream creates or truncates the file, so only failures
				// from here on delete it.
				writing = true;
				try (InputStream in = connection.getInputStream(); OutputStream out = new FileOutputStream(file))
				{
					byte[] buffer = new byte[65536];
					long done = 0;
					// read returns -1 at the end of the stream. One PROGRESS broadcast goes out
					// for every chunk of up to 65536 bytes.
					for (int n; (n = in.read(buffer)) > 0;)
					{
						out.write(buffer, 0, n);
						done += n;
						broadcastManager.sendBroadcast(answer(intent, "PROGRESS")
							.putExtra("com.fenvavio.AbdullahAlFarwan.extra.PROGRESS_BYTES", done)
							.putExtra("com.fenvavio.AbdullahAlFarwan.extra.TOTAL_BYTES", total));
					}
				}
			}
			finally
			{
				// Runs in finally, so the connection is released on success and on failure alike.
				connection.disconnect();
			}
			broadcastManager.sendBroadcast(answer(intent, "DOWNLOADED"));
		}
		catch (IOException e)
		{
			// The file is deleted even when OVERWRITE replaced an older one, so a failed overwrite
			// leaves no file at all.
			if (writing)
				file.delete();
			broadcastManager.sendBroadcast(
				answer(intent, "ERROR").putExtra("com.fenvavio.AbdullahAlFarwan.extra.ERROR_MESSAGE", e.toString()));
		}
	}
}
