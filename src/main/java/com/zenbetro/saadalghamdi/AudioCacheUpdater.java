package com.zenbetro.saadalghamdi;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * Отмечает в кэше файла, что файл по адресу KEY загружен в PATH и хранится, и сохраняет этот кэш.
 * The cache is the one AudioCacheService holds under the file name, else the one in the file.
 * Сообщает результат широковещательным уведомлением SAVED, ERROR или CANCELLED с дополнительными
 * данными запроса.
 */
public class AudioCacheUpdater extends IntentService
{
	private static final int NOTIFICATION_ID = 3;
	
	// Set when the service is stopped before the work is done
	private volatile boolean stopped;
	
	public AudioCacheUpdater()
	{
		super("AudioCacheUpdater");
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
		
		// Started through startForegroundService, on the channel that AudioCacheService created
		startForeground(NOTIFICATION_ID, new NotificationCompat.Builder(this, "audio_cache")
				.setSmallIcon(android.R.drawable.ic_menu_save)
				.build());
		
		String filename = intent.getStringExtra("com.zenbetro.saadalghamdi.extra.AUDIO_CACHE_FILENAME");
		String key = intent.getStringExtra("com.zenbetro.saadalghamdi.extra.KEY");
		String path = intent.getStringExtra("com.zenbetro.saadalghamdi.extra.PATH");
		String result = "ERROR";
		try
		{
			AudioCacheMap cache = AudioCacheService.getCache(filename);
			if(cache == null)
			{
				try
				{
					cache = AudioCacheMap.read(this, filename, AudioCacheService.getDefaultCacheSize());
				}
				catch(FileNotFoundException e)
				{
					cache = new AudioCacheMap(AudioCacheService.getDefaultCacheSize(), null);
				}
			}
			
			if(stopped)
			{
				result = "CANCELLED";
			}
			else
			{
				cache.setPath(key, path);
				cache.setKeep(key, true);
				cache.setStatus(key, CacheItem.Status.DOWNLOADED);
				cache.write(this, filename);
				result = "SAVED";
			}
		}
		catch(IOException e)
		{
			e.printStackTrace();
		}
		
		Intent broadcastIntent = new Intent("com.zenbetro.saadalghamdi.AudioCacheUpdater.broadcast." + result);
		broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
		broadcastIntent.putExtras(intent);
		LocalBroadcastManager.getInstance(this).sendBroadcast(broadcastIntent);
	}
}
