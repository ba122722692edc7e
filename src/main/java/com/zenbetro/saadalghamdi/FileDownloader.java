/*
 * Downloads one file per request, in turn, on the IntentService worker thread, streaming the
 * response of FROM_URI into TO_PATH. Responses with a status of 400 or more, or with a content
 * type listed in UNACCEPTABLE_MIME_TYPES, end as ERROR. Every broadcast is built by
 * broadcastIntent and carries the request's extras: PROGRESS adds byte counts and ERROR adds the
 * message. onDestroy sets stopped, which the read loop checks before each buffer. A stopped or
 * failed download deletes the target file.
 */
package com.zenbetro.saadalghamdi;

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
 * Загружает файл по адресу FROM_URI в TO_PATH и сообщает о ходе загрузки широковещательными
 * уведомлениями DOWNLOADING, PROGRESS, DOWNLOADED, ERROR и CANCELLED. Each carries the extras the
 * download was started with.
 */
public class FileDownloader extends IntentService
{
	private static final String EXTRA = "com.zenbetro.saadalghamdi.extra.";
	
	// Set when the service is stopped before the download is done
	private volatile boolean stopped;
	
	public FileDownloader()
	{
		super("FileDownloader");
	}
	
	@Override
	public void onDestroy()
	{
		stopped = true;
		super.onDestroy();
	}
	
	@Override
	protected void onHandleIntent(Intent intent)
	{
		if(intent == null)
		{
			return;
		}
		
		// Built before connecting so that the error path can delete a partly written file.
		File target = new File(intent.getStringExtra(EXTRA + "TO_PATH"));
		// Sent before any network work, so it comes even when the download then fails.
		broadcast(intent, "DOWNLOADING");
		
		HttpURLConnection connection = null;
		try
		{
			connection = (HttpURLConnection)new URL(intent.getStringExtra(EXTRA + "FROM_URI")).openConnection();
			String accept = intent.getStringExtra(EXTRA + "ACCEPT_HEADER");
			if(accept != null)
			{
				connection.setRequestProperty("Accept", accept);
			}
			
			int code = connection.getResponseCode();
			// Turned into an IOException so that it takes the ERROR path and deletes the target.
			if(code >= 400)
			{
				throw new IOException("HTTP " + code + " " + connection.getResponseMessage());
			}
			
			// "text/html; charset=utf-8" is compared as "text/html"
			String mimeType = connection.getContentType();
			ArrayList<String> unacceptable = intent.getStringArrayListExtra(EXTRA + "UNACCEPTABLE_MIME_TYPES");
			// List entries must be lowercase base types: "Text/HTML; charset=UTF-8" is checked as
			// "text/html".
			if(mimeType != null && unacceptable != null &&
					unacceptable.contains(mimeType.split(";")[0].trim().toLowerCase(Locale.US)))
			{
				throw new IOException("Unacceptable MIME type " + mimeType);
			}
			
			// getContentLength gives -1 when the server sends no length, which the percent step
			// treats as unknown.
			long totalBytes = connection.getContentLength();
			long progressBytes = 0;
			// -2 differs from -1 and from every percent from 0 to 100, so the first chunk always
			// sends PROGRESS.
			int lastPercent = -2;
			try(InputStream in = connection.getInputStream(); OutputStream out = new FileOutputStream(target))
			{
				byte[] buffer = new byte[8192];
				int count;
				// Checked before each read, so a stop takes effect within one 8192-byte buffer.
				while(!stopped && (count = in.read(buffer)) != -1)
				{
					out.write(buffer, 0, count);
					progressBytes += count;
					
					// One PROGRESS per percent, or only the first when the length is unknown
					int percent = totalBytes > 0 ? (int)(progressBytes * 100 / totalBytes) : -1;
					// With totalBytes 1,000,000, reaching 20,000 bytes gives percent 2, and no
					// further PROGRESS is sent until 30,000 bytes gives 3.
					if(percent != lastPercent)
					{
						lastPercent = percent;
						Intent progressIntent = broadcastIntent(intent, "PROGRESS");
						progressIntent.putExtra(EXTRA + "PROGRESS_BYTES", progressBytes);
						progressIntent.putExtra(EXTRA + "TOTAL_BYTES", totalBytes);
						LocalBroadcastManager.getInstance(this).sendBroadcast(progressIntent);
					}
				}
			}
			
			// A loop ended by stopped leaves a partial file, so it is deleted and CANCELLED
			// replaces DOWNLOADED.
			if(stopped)
			{
				target.delete();
				broadcast(intent, "CANCELLED");
			}
			else
			{
				broadcast(intent, "DOWNLOADED");
			}
		}
		catch(IOException e)
		{
			// Covers connection, HTTP, type, read and write failures alike.
			target.delete();
			Intent errorIntent = broadcastIntent(intent, "ERROR");
			errorIntent.putExtra(EXTRA + "ERROR_MESSAGE", e.getMessage());
			LocalBroadcastManager.getInstance(this).sendBroadcast(errorIntent);
		}
		finally
		{
			// Runs on success, cancel and error alike.
			if(connection != null)
			{
				connection.disconnect();
			}
		}
	}
	
	/**
	 * Receivers match a broadcast to its request through the copied FROM_URI and TO_PATH extras.
	 */
	private static Intent broadcastIntent(Intent intent, String result)
	{
		Intent broadcastIntent = new Intent("com.zenbetro.saadalghamdi.FileDownloader.broadcast." + result);
		broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
		broadcastIntent.putExtras(intent);
		return broadcastIntent;
	}
	
	private void broadcast(Intent intent, String result)
	{
		LocalBroadcastManager.getInstance(this).sendBroadcast(broadcastIntent(intent, result));
	}
}
