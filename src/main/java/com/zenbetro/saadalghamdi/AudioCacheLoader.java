package com.zenbetro.saadalghamdi;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * Загружает кэш из файла, регистрирует его в AudioCacheService под именем файла
 * и сообщает результат широковещательным уведомлением LOADED, FILE_NOT_FOUND, ERROR или CANCELLED.
 * Each answer carries the extras of the request, MERGE_AND_DELETE among them.
 */
public class AudioCacheLoader extends IntentService
{
	// Set when the service is stopped before the work is done
	private volatile boolean stopped;
	
	public AudioCacheLoader()
	{
		super("AudioCacheLoader");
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
		
		String filename = intent.getStringExtra("com.zenbetro.saadalghamdi.extra.FILENAME");
		String result;
		try
		{
			AudioCacheMap cache = AudioCacheMap.read(this, filename,
					AudioCacheService.getDefaultCacheSize());
			if(stopped)
			{
				result = "CANCELLED";
			}
			else
			{
				AudioCacheService.putCache(filename, cache);
				result = "LOADED";
			}
		}
		catch(FileNotFoundException e)
		{
			result = "FILE_NOT_FOUND";
		}
		catch(IOException e)
		{
			e.printStackTrace();
			result = "ERROR";
		}
		
		Intent broadcastIntent = new Intent("com.zenbetro.saadalghamdi.AudioCacheLoader.broadcast." + result);
		broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
		broadcastIntent.putExtras(intent);
		LocalBroadcastManager.getInstance(this).sendBroadcast(broadcastIntent);
	}
}
