/*
 * Deletes the file at the path passed to execute on a background thread, then hands the delete
 * result to the callback on the main thread.
 */
package com.zenbetro.saadalghamdi;

import android.os.AsyncTask;

import java.io.File;

/**
 * Удаляет файл в фоновом потоке и сообщает результат в главном потоке
 */
public class FileDeleter extends AsyncTask<String, Void, Boolean>
{
	public interface DeleteCallback
	{
		void onDeleteResult(boolean result);
	}
	
	private final DeleteCallback callback;
	
	public FileDeleter(DeleteCallback callback)
	{
		this.callback = callback;
	}
	
	@Override
	protected Boolean doInBackground(String... paths)
	{
		// Only the first path is used; any further paths are ignored.
		return new File(paths[0]).delete();
	}
	
	@Override
	protected void onPostExecute(Boolean result)
	{
		callback.onDeleteResult(result);
	}
}
