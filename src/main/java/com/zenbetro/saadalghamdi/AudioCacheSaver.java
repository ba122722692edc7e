package com.zenbetro.saadalghamdi;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

import java.io.IOException;

/**
 * Сохраняет кэш, зарегистрированный в AudioCacheService под именем файла, в этот файл
 * и сообщает результат широковещательным уведомлением SAVED, ERROR или CANCELLED
 */
public class AudioCacheSaver extends IntentService
{
	private static final int NOTIFICATION_ID = 2;
	
	// Set when the service is stopped before the work is done
	private volatile boolean stopped;
	
	public AudioCacheSaver()
	{
		super("AudioCacheSaver");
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
		
		String filename = intent.getStringExtra("com.zenbetro.saadalghamdi.extra.FILENAME");
		AudioCacheMap cache = AudioCacheService.getCache(filename);
		String result = "ERROR";
		if(stopped)
		{
			result = "CANCELLED";
		}
		else if(cache != null)
		{
			try
			{
				cache.write(this, filename);
				result = "SAVED";
			}
			catch(IOException e)
			{
				e.printStackTrace();
			}
		}
		
		Intent broadcastIntent = new Intent("com.zenbetro.saadalghamdi.AudioCacheSaver.broadcast." + result);
		broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
		broadcastIntent.putExtra("com.zenbetro.saadalghamdi.extra.FILENAME", filename);
		LocalBroadcastManager.getInstance(this).sendBroadcast(broadcastIntent);
	}
}
