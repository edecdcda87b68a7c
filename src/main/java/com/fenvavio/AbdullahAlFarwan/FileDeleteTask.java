/*
 * Runs a single file deletion on an AsyncTask and hands the result to the callback given at
 * construction.
 */
package com.fenvavio.AbdullahAlFarwan;

import android.os.AsyncTask;

import java.io.File;

/**
 * Deletes the path given to execute() off the main thread and tells the callback, on the main
 * thread, whether the file was deleted.
 */
public class FileDeleteTask extends AsyncTask<String, Void, Boolean>
{
	public interface Callback
	{
		void onDeleted(boolean deleted);
	}

	private final Callback callback;

	public FileDeleteTask(Callback callback)
	{
		this.callback = callback;
	}

	@Override
	protected Boolean doInBackground(String... paths)
	{
		// Only the first path is used; a missing file yields false.
		return new File(paths[0]).delete();
	}

	@Override
	protected void onPostExecute(Boolean deleted)
	{
		// Runs on the main thread; the callback must not be null.
		callback.onDeleted(deleted);
	}
}
