/*
 * Keeps an in-memory audio cache of items keyed by URI for the currently selected list file, and
 * drives background helper services that load, save and update that cache and download the audio
 * files, reporting every result through in-process local broadcasts. Caches live in a static map
 * keyed by list filename; the cache field is the active one and currentFilename is its key. A
 * download goes from downloadFile, which marks the item QUEUED and starts FileDownloader under a
 * foreground notification, to FileDownloaderReceiver, which updates status, progress and the
 * pending set; when the active-download count reaches zero, changed data is saved and the
 * foreground state ends. savingFilename and loadingFilename stop duplicate starts for one file,
 * and lastChangeTime against lastSaveTime decides whether a save is needed. The receivers are
 * registered in onCreate, and onDestroy unregisters them and triggers a final save.
 */
package com.zenbetro.saadalghamdi;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.Bundle;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.util.ArraySet;

import java.io.File;
import java.util.ArrayList;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Implements AudioCacheApi by delegating item queries and updates to the active cache; once
 * onDestroy has set it to null, getters return empty defaults ("", false or
 * CacheItem.createEmpty()) and setters do nothing.
 */
public class AudioCacheService extends Service implements AudioCacheApi
{
	/**
	 * Shared by every instance of the service. It is created lazily by putCache as a
	 * ConcurrentHashMap, so it stays null until the first put, and getCache allows for that.
	 */
	private static Map<String, AudioCacheMap> caches;
	
	/**
	 * Capacity passed to every AudioCacheMap built here, counted in elements as
	 * getDefaultCacheSize documents.
	 */
	private static final int DEFAULT_CACHE_SIZE = 1024;
	
	LocalBroadcastManager broadcastManager;
	
	/**
	 * Handles deletions done by the cache itself: success becomes a DELETED broadcast, failure an
	 * ERROR broadcast with a localized message. onDestroy detaches it, and selectCache and
	 * mergeAndDelete attach it to whichever cache becomes active.
	 */
	private AudioCacheMap.CacheEventListener cacheEventListener = new AudioCacheMap.CacheEventListener()
	{
		@Override
		public void onFileDeleted(String fromUri, String path, boolean result)
		{
			if(result)
			{
				broadcastDeleted(fromUri, path);
			}
			else
			{
				//оповещаем об ошибке при удалении файла
				broadcastErrorMessage(fromUri,
						getString(R.string.unable_to_delete_file, path));
			}
		}
	};
	
	//Активный кэш
	AudioCacheMap cache = new AudioCacheMap(DEFAULT_CACHE_SIZE, cacheEventListener);
	/**
	 * Key of the active cache in the static map. It is stamped into download intents as
	 * AUDIO_CACHE_FILENAME, and FileDownloaderReceiver compares against it to tell whether a
	 * broadcast belongs to the active cache. It stays empty until selectCache runs.
	 */
	String currentFilename = "";
	//имя файла, с которым работает Saver в данный момент
	private String savingFilename;
	//имя файла, с которым работает Loader в данный момент
	private String loadingFilename;
	//имя файла, который нужно загрузить после завершения текущего сохранения
	private String pendingFilename = "";
	
	/**
	 * Set by the status listener and after each successful load; hasUnsavedChanges compares it
	 * with lastSaveTime.
	 */
	private long lastChangeTime;
	/**
	 * Takes savingStartTime when the saver reports SAVED, so it marks when the saved snapshot
	 * began, not when the save ended.
	 */
	private long lastSaveTime;
	//время начала сохранения, которое выполняет Saver в данный момент
	private long savingStartTime;
	/**
	 * Number of downloads started through startForegroundWith and not yet finished;
	 * onDownloadFinished decrements it and stops the foreground state at zero.
	 */
	private int activeDownloads;
	/**
	 * URIs of downloads in flight. It is null whenever it is empty, so callers go through
	 * isPendingDownload rather than touching it directly.
	 */
	private Set<String> pendingDownloads;
	
	/**
	 * A non-null receiver means it is registered; onCreate and onDestroy test this so each
	 * receiver is registered and unregistered at most once.
	 */
	private FileDownloaderReceiver downloaderReceiver;
	private AudioCacheSaverReceiver saverReceiver;
	private AudioCacheLoaderReceiver loaderReceiver;
	private AudioCacheUpdaterReceiver updaterReceiver;
	
	//уведомление о процессе загрузки
	private NotificationManager notificationManager;
	/**
	 * Built lazily and reused, so progress updates rebuild the same notification that
	 * startForeground showed.
	 */
	private NotificationCompat.Builder notificationBuilder;
	
	private AudioCacheApi.StatusListener statusListener;
	
	/**
	 * Возвращает размер кэша по умолчанию
	 * @return размер кэша в элементах
	 */
	static int getDefaultCacheSize()
	{
		return DEFAULT_CACHE_SIZE;
	}
	
	@Override
	public void onCreate()
	{
		super.onCreate();
		
		// All broadcasts this service sends or receives go through this manager, so they stay
		// inside the app process.
		broadcastManager = LocalBroadcastManager.getInstance(this);
		notificationManager = (NotificationManager)getSystemService(Context.NOTIFICATION_SERVICE);
		
		// Notification channels exist only from API 26 on; the "audio_cache" id must match the one
		// getNotificationBuilder uses.
		if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.O)
		{
			//Создаем канал для уведомлений
			NotificationChannel channel = new NotificationChannel("audio_cache",
					getString(R.string.audio_manager_notification_channel),
					NotificationManager.IMPORTANCE_LOW);
			// Low importance, hidden on the lock screen, and no badge, light or vibration, so
			// repeated progress updates stay silent.
			channel.setLockscreenVisibility(Notification.VISIBILITY_SECRET);
			channel.setShowBadge(false);
			channel.enableLights(false);
			channel.enableVibration(false);
			notificationManager.createNotificationChannel(channel);
		}
		
		//Создаем кэш, если он отсутствует
		if(cache == null || cache == AudioCacheMap.EMPTY)
		{
			cache = new AudioCacheMap(DEFAULT_CACHE_SIZE, cacheEventListener);
		}
		// Attaching the status listener is what lets item status changes bump lastChangeTime and
		// reach listeners as STATUS_CHANGE broadcasts.
		cache.statusListener = cacheStatusListener;
		
		//Создаем и регистрируем receiver для файлового загрузчика
		if(downloaderReceiver == null)
		{
			// Receives the five FileDownloader result actions; FileDownloaderReceiver dispatches
			// on the action string.
			IntentFilter intentFilter = new IntentFilter("com.zenbetro.saadalghamdi.FileDownloader.broadcast.DOWNLOADED");
			intentFilter.addAction("com.zenbetro.saadalghamdi.FileDownloader.broadcast.DOWNLOADING");
			intentFilter.addAction("com.zenbetro.saadalghamdi.FileDownloader.broadcast.PROGRESS");
			intentFilter.addAction("com.zenbetro.saadalghamdi.FileDownloader.broadcast.CANCELLED");
			intentFilter.addAction("com.zenbetro.saadalghamdi.FileDownloader.broadcast.ERROR");
			intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
			downloaderReceiver = new FileDownloaderReceiver();
			
			broadcastManager.registerReceiver(downloaderReceiver,
					intentFilter);
		}
		
		if(saverReceiver == null)
		{
			IntentFilter intentFilter = new IntentFilter("com.zenbetro.saadalghamdi.AudioCacheSaver.broadcast.SAVED");
			intentFilter.addAction("com.zenbetro.saadalghamdi.AudioCacheSaver.broadcast.CANCELLED");
			intentFilter.addAction("com.zenbetro.saadalghamdi.AudioCacheSaver.broadcast.ERROR");
			intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
			saverReceiver = new AudioCacheSaverReceiver();
			
			broadcastManager.registerReceiver(saverReceiver, intentFilter);
			// Starts with no save in progress, so the first startSaving for any file passes the
			// duplicate check.
			savingFilename = "";
		}
		
		if(loaderReceiver == null)
		{
			IntentFilter intentFilter = new IntentFilter("com.zenbetro.saadalghamdi.AudioCacheLoader.broadcast.LOADED");
			intentFilter.addAction("com.zenbetro.saadalghamdi.AudioCacheLoader.broadcast.FILE_NOT_FOUND");
			intentFilter.addAction("com.zenbetro.saadalghamdi.AudioCacheLoader.broadcast.CANCELLED");
			intentFilter.addAction("com.zenbetro.saadalghamdi.AudioCacheLoader.broadcast.ERROR");
			intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
			loaderReceiver = new AudioCacheLoaderReceiver();
			
			broadcastManager.registerReceiver(loaderReceiver, intentFilter);
			// Starts with no load in progress, so the first loadCache for any file passes the
			// duplicate check.
			loadingFilename = "";
		}
		
		if(updaterReceiver == null)
		{
			IntentFilter intentFilter = new IntentFilter("com.zenbetro.saadalghamdi.AudioCacheUpdater.broadcast.SAVED");
			intentFilter.addAction("com.zenbetro.saadalghamdi.AudioCacheUpdater.broadcast.CANCELLED");
			intentFilter.addAction("com.zenbetro.saadalghamdi.AudioCacheUpdater.broadcast.ERROR");
			intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
			updaterReceiver = new AudioCacheUpdaterReceiver();
			
			broadcastManager.registerReceiver(updaterReceiver, intentFilter);
		}
	}
	
	@Override
	public IBinder onBind(Intent intent)
	{
		// Each bind returns a new ServiceBinder wrapping this service, through which clients reach
		// the AudioCacheApi methods.
		return new ServiceBinder<>(this);
	}
	
	@Override
	public boolean onUnbind(Intent intent)
	{
		// Returning true asks the system to call onRebind, rather than onBind, when clients bind
		// again after all have unbound.
		return true;
	}
	
	@Override
	public void onLowMemory()
	{
		super.onLowMemory();
	}
	
	@Override
	public void onDestroy()
	{
		// Receivers are removed before the final save below, so no results arrive here once
		// teardown has begun.
		if(downloaderReceiver != null)
		{
			broadcastManager.unregisterReceiver(downloaderReceiver);
			downloaderReceiver = null;
		}
		
		if(saverReceiver != null)
		{
			broadcastManager.unregisterReceiver(saverReceiver);
			saverReceiver = null;
			// Clearing the saving mark here also means startSaving's duplicate check cannot skip
			// the final save, even if an earlier save of the same file was still running.
			savingFilename = "";
		}
		
		if(loaderReceiver != null)
		{
			broadcastManager.unregisterReceiver(loaderReceiver);
			loaderReceiver = null;
			loadingFilename = "";
		}
		
		if(updaterReceiver != null)
		{
			broadcastManager.unregisterReceiver(updaterReceiver);
			updaterReceiver = null;
		}
		
		// Starts a save only when status changes happened after the last completed save began.
		saveIfChanged();
		
		if(cache != null)
		{
			// The cache object stays in the static map after this service is gone, so its
			// listeners are cleared to stop it calling back into the destroyed service.
			cache.statusListener = null;
			cache.cacheEventListener = null;
		}
		// From here on the API getters return their defaults.
		cache = null;
		
		super.onDestroy();
	}
	
	/**
	 * Уменьшает счетчик активных загрузок и снимает сервис с переднего плана,
	 * если загрузок не осталось
	 */
	private void onDownloadFinished()
	{
		// Example: with two downloads running the count goes 2 to 1 and the notification stays;
		// the next finish takes it from 1 to 0, saves any changes and removes the notification.
		activeDownloads--;
		if(activeDownloads <= 0)
		{
			// Clamping stops extra finish events from driving the count below zero, so later
			// counts still match the number of running downloads.
			activeDownloads = 0;
			
			//сохраняем кэш если произошли изменения
			saveIfChanged();
			
			stopForeground(true);
		}
	}
	
	/**
	 * Сохраняет кэш в фоновом потоке с последующим широковещательным уведомлением
	 */
	final void saveCache(String filename)
	{
		// The save goes through startSaving's checks: a non-empty filename, a non-null cache, and
		// that file not already being saved.
		startSaving(filename, cache);
	}
	
	@Override
	public String getCacheDirectory()
	{
		return cache != null ? cache.getDirectory() : "";
	}
	
	@Override
	public CacheItem getItem(String uri)
	{
		return cache != null ? cache.getItem(uri) : CacheItem.createEmpty();
	}
	
	@Override
	public boolean hasItem(String uri)
	{
		return cache != null ? cache.hasItem(uri) : false;
	}
	
	@Override
	public boolean isItemSaved(String uri)
	{
		return cache != null ? cache.isSaved(uri) : false;
	}
	
	@Override
	public String getItemPath(String uri)
	{
		return cache != null ? cache.getPath(uri) : "";
	}
	
	@Override
	public String getItemFileName(String uri)
	{
		return cache != null ? cache.getFileName(uri) : "";
	}
	
	@Override
	public void setItemSize(String uri, int size)
	{
		if(cache != null)
		{
			cache.setSize(uri, size);
		}
	}
	
	@Override
	public void setItemSizeAndStatus(String uri, int size, CacheItem.Status status)
	{
		if(cache != null)
		{
			cache.setSizeAndStatus(uri, size, status);
		}
	}
	
	@Override
	public void setItemStatus(String uri, CacheItem.Status status)
	{
		if(cache != null)
		{
			cache.setStatus(uri, status);
		}
	}
	
	@Override
	public void setItemKeep(String uri, boolean keep)
	{
		if(cache != null)
		{
			cache.setKeep(uri, keep);
		}
	}
	
	/**
	 * Выбирает активный кэш
	 * Если кэш отсутствует в мапе, то создает новый кэш и начинает загрузку кэша из файла
	 * Если keepOld равен true, то переносит старые данные в существующий кэш
	 *
	 * @param filename имя файла со списком аудио
	 * @param keepOld  передавать старые данные в новый кэш или нет
	 */
	final void selectCache(String filename, boolean keepOld)
	{
		// Returns null for an empty filename, for a file never registered, or before the static
		// map exists.
		AudioCacheMap existingCache = getCache(filename);
		
		if(existingCache == null)
		{
			//создаем новый кэш
			cache = new AudioCacheMap(DEFAULT_CACHE_SIZE, cacheEventListener);
			cache.statusListener = cacheStatusListener;
			AudioCacheService.putCache(filename, cache);
			
			//Запускаем загрузку нового кэша
			loadCache(filename);
		}
		else
		{
			//подключаем к себе listener событий кэша
			existingCache.cacheEventListener = cacheEventListener;
			existingCache.statusListener = cacheStatusListener;
			
			// A merge happens only on request and only when the map holds a different object than
			// the active one; the data flows from the old active cache into the selected one.
			if(keepOld && cache != null && existingCache != cache)
			{
				existingCache.mergeFrom(cache);
			}
			//переключаемся на существующий кэш
			cache = existingCache;
		}
		
		// Updated last, so the receivers that compare against currentFilename treat this file as
		// active from now on.
		currentFilename = filename;
	}
	
	/**
	 * Сохраняет кэш в фоновом потоке с последующим широковещательным уведомлением
	 *
	 * @param filename      имя файла кэша
	 * @param cacheToUpdate ссылка на кэш
	 */
	private void startSaving(String filename, AudioCacheMap cacheToUpdate)
	{
		// Skipped for an empty filename, a null cache, or a file already being saved. A different
		// file may start while a save runs; savingFilename is then overwritten, and only that
		// later file's result is matched.
		if(filename != null && filename.length() > 0 &&
				(cacheToUpdate != null) &&
				!filename.equals(savingFilename))
		{
			Intent i = new Intent(this, AudioCacheSaver.class);
			// The cache is registered under filename before the saver starts, because the intent
			// carries only the filename.
			putCache(filename, cacheToUpdate);
			i.putExtra("com.zenbetro.saadalghamdi.extra.FILENAME", filename);
			savingFilename = filename;
			// Recording the start time rather than the finish means changes made while saving stay
			// counted as unsaved.
			savingStartTime = System.currentTimeMillis();
			
			// ContextCompat uses startForegroundService on API 26 and later, and startService
			// before that.
			ContextCompat.startForegroundService(this, i);
		}
	}
	
	/**
	 * Загружает кэш в фоновом потоке с последующим широковещательным уведомлением
	 */
	final void loadCache(String filename)
	{
		// Does nothing for an empty filename or for a file whose load is already in progress; the
		// loader receiver clears loadingFilename when the load ends.
		if(filename != null && filename.length() > 0 &&
				!filename.equals(loadingFilename))
		{
			Intent i = new Intent(this, AudioCacheLoader.class);
			i.putExtra("com.zenbetro.saadalghamdi.extra.FILENAME", filename);
			loadingFilename = filename;
			
			startService(i);
			
			// A load queued for this same file is satisfied by the start just made, so the queued
			// entry is cleared.
			if(filename.equals(pendingFilename))
			{
				pendingFilename = "";
			}
		}
	}
	
	/**
	 * Resets the set to null when its last entry leaves, which matches addPendingDownload creating
	 * it only on demand.
	 */
	private void removePendingDownload(String uri)
	{
		if(pendingDownloads != null)
		{
			pendingDownloads.remove(uri);
			if(pendingDownloads.isEmpty())
			{
				pendingDownloads = null;
			}
		}
	}
	
	private boolean hasUnsavedChanges()
	{
		// Example: a status change at 1000 ms and a save that starts at 1200 ms give lastSaveTime
		// 1200, so there is nothing unsaved. A change at 1300 ms, even during that save, gives
		// 1300 > 1200 and counts as unsaved.
		return lastChangeTime > lastSaveTime;
	}
	
	/**
	 * Добавляет загрузку в список загрузок
	 */
	private void addPendingDownload(String fromUri)
	{
		if(pendingDownloads == null)
		{
			// ArraySet keeps a small set compact, and adding a URI that is already present has no
			// effect.
			pendingDownloads = new ArraySet<String>();
		}
		
		pendingDownloads.add(fromUri);
	}
	
	final boolean isPendingDownload(String uri)
	{
		// A null URI or a null set both give false without a lookup.
		return pendingDownloads != null && uri != null && pendingDownloads.contains(uri);
	}
	
	/**
	 * Возвращает имя файла без пути к нему
	 */
	private static String fileNameOf(String path)
	{
		// Used only for the notification text. A null path gives "".
		if(path == null)
		{
			return "";
		}
		
		// Example: "/data/files/track.mp3" becomes "track.mp3". A backslash is searched only when
		// the path has no slash, and a path with neither separator is returned unchanged.
		int separatorIndex = path.lastIndexOf('/');
		if(separatorIndex < 0)
		{
			separatorIndex = path.lastIndexOf('\\');
		}
		
		if(separatorIndex >= 0)
		{
			path = path.substring(separatorIndex + 1);
		}
		
		return path;
	}
	
	/*
	 * Широковещательный приемник
	 * для получения данных о завершении фонового сохранения кэша
	 */
	public class AudioCacheSaverReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			String action = intent.getAction();
			// Each branch acts only when the reported filename equals savingFilename; results for
			// any other file are ignored.
			if("com.zenbetro.saadalghamdi.AudioCacheSaver.broadcast.SAVED".equals(action))
			{
				String filename = intent.getStringExtra("com.zenbetro.saadalghamdi.extra.FILENAME");
				if(filename != null && filename.equals(savingFilename))
				{
					// Marks the cache as saved as of the save's start. Changes made after that
					// moment make hasUnsavedChanges true again.
					lastSaveTime = savingStartTime;
					//Сообщаем всем остальным, что можно продолжить
					Intent moreIntent = new Intent();
					// Re-sent under the service's own SAVED action, so clients only need to listen
					// to AudioCache broadcasts and not to the saver's.
					moreIntent.setAction("com.zenbetro.saadalghamdi.AudioCache.broadcast.SAVED");
					moreIntent.addCategory(Intent.CATEGORY_DEFAULT);
					moreIntent.putExtra("com.zenbetro.saadalghamdi.extra.FILENAME", filename);
					broadcastManager.sendBroadcast(moreIntent);
					
					// Clearing the mark lets a later startSaving for the same file go ahead.
					savingFilename = "";
					
					//если ожидает загрузки другой кэш, запускаем его загрузку
					if(pendingFilename != null && pendingFilename.length() > 0)
					{
						loadCache(pendingFilename);
						pendingFilename = "";
					}
				}
			}
			else if("com.zenbetro.saadalghamdi.AudioCacheSaver.broadcast.CANCELLED".equals(action))
			{
				String filename = intent.getStringExtra("com.zenbetro.saadalghamdi.extra.FILENAME");
				if(filename != null && filename.equals(savingFilename))
				{
					//Сообщаем всем остальным, что можно продолжить
					broadcastCancelled(filename);
					
					savingFilename = "";
					
					//если ожидает загрузки другой кэш, запускаем его загрузку
					if(pendingFilename != null && pendingFilename.length() > 0)
					{
						loadCache(pendingFilename);
						pendingFilename = "";
					}
				}
			}
			else if("com.zenbetro.saadalghamdi.AudioCacheSaver.broadcast.ERROR".equals(action))
			{
				String filename = intent.getStringExtra("com.zenbetro.saadalghamdi.extra.FILENAME");
				if(filename != null && filename.equals(savingFilename))
				{
					// Reported as an error with an empty FILE extra; lastSaveTime stays as it was.
					broadcastError();
					
					savingFilename = "";
					
					//если ожидает загрузки другой кэш, запускаем его загрузку
					if(pendingFilename != null && pendingFilename.length() > 0)
					{
						loadCache(pendingFilename);
						pendingFilename = "";
					}
				}
			}
		}
	}
	
	/*
	 * Широковещательный приемник
	 * для получения данных о завершении загрузки кэша
	 */
	public class AudioCacheLoaderReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			String action = intent.getAction();
			if("com.zenbetro.saadalghamdi.AudioCacheLoader.broadcast.LOADED".equals(action))
			{
				String filename = intent.getStringExtra("com.zenbetro.saadalghamdi.extra.FILENAME");
				if(filename != null && filename.length() > 0)
				{
					// With MERGE_AND_DELETE the loaded file is folded into the active cache and
					// then removed. Without it, a load for a file that is no longer current is
					// dropped, and only its loading mark is cleared.
					if(intent.getBooleanExtra("com.zenbetro.saadalghamdi.extra.MERGE_AND_DELETE", false))
					{
						// mergeAndDelete returns false for the current file or when no cache is
						// registered under filename; in that case nothing is broadcast.
						boolean merged = mergeAndDelete(filename);
						if(merged)
						{
							//обновляем данные об активности загрузки
							lastChangeTime = System.currentTimeMillis();
							
							//сообщаем всем остальным, что кэш успешно загружен
							broadcastLoaded(filename);
						}
					}
					else if(filename.equals(currentFilename))
					{
						// Switches to the loaded cache. If the map entry is a different object
						// from the active cache, the active cache's items are merged into it
						// first.
						selectCache(filename, true);
						
						if(filename.equals(pendingFilename))
						{
							pendingFilename = "";
						}
						
						//обновляем данные об активности загрузки
						lastChangeTime = System.currentTimeMillis();
						
						//сообщаем всем остальным, что кэш успешно загружен
						broadcastLoaded(filename);
						
						loadingFilename = "";
					}
					else if(filename.equals(loadingFilename))
					{
						loadingFilename = "";
					}
				}
			}
			else if("com.zenbetro.saadalghamdi.AudioCacheLoader.broadcast.CANCELLED".equals(action))
			{
				String filename = intent.getStringExtra("com.zenbetro.saadalghamdi.extra.FILENAME");
				if(filename != null && filename.equals(loadingFilename))
				{
					// Cancellation is reported only for the load this service is tracking.
					broadcastCancelled(filename);
					loadingFilename = "";
				}
			}
			else if("com.zenbetro.saadalghamdi.AudioCacheLoader.broadcast.FILE_NOT_FOUND".equals(action))
			{
				String filename = intent.getStringExtra("com.zenbetro.saadalghamdi.extra.FILENAME");
				// For a merge load, a missing file is only recorded in preferences, with no
				// broadcast.
				if(intent.getBooleanExtra("com.zenbetro.saadalghamdi.extra.MERGE_AND_DELETE", false))
				{
					markNotFound(AudioCacheService.this, filename);
				}
				else if(filename != null && filename.equals(loadingFilename))
				{
					broadcastError();
					loadingFilename = "";
				}
			}
			else if("com.zenbetro.saadalghamdi.AudioCacheLoader.broadcast.ERROR".equals(action))
			{
				String filename = intent.getStringExtra("com.zenbetro.saadalghamdi.extra.FILENAME");
				// Errors from merge loads produce no broadcast; only the tracked regular load
				// reports one.
				if(!intent.getBooleanExtra("com.zenbetro.saadalghamdi.extra.MERGE_AND_DELETE", false))
				{
					if(filename != null && filename.equals(loadingFilename))
					{
						broadcastError();
						loadingFilename = "";
					}
				}
			}
		}
	}
	
	/**
	 * Does nothing unless filename, fromUri and toPath are all non-empty.
	 */
	private void startUpdater(String filename, String fromUri, String toPath,
	                          Intent sourceIntent)
	{
		if(filename != null && !filename.isEmpty() &&
				fromUri != null && !fromUri.isEmpty() &&
				toPath != null && !toPath.isEmpty())
		{
			// Explicit component with the SET_DOWNLOADED action, so only AudioCacheUpdater
			// receives it.
			Intent intent = new Intent(
					"com.zenbetro.saadalghamdi.AudioCacheUpdater.action.SET_DOWNLOADED",
					null,
					getApplicationContext(),
					AudioCacheUpdater.class);
			
			if(sourceIntent != null)
			{
				// Copies all of the downloader broadcast's extras, including AUTOPLAY and
				// AUTOPLAY_INTENT; the three keys set below then overwrite any copied extras with
				// the same names.
				Bundle addnBundle = sourceIntent.getExtras();
				intent.putExtras(addnBundle);
			}
			
			intent.putExtra("com.zenbetro.saadalghamdi.extra.AUDIO_CACHE_FILENAME", filename);
			intent.putExtra("com.zenbetro.saadalghamdi.extra.KEY", fromUri);
			intent.putExtra("com.zenbetro.saadalghamdi.extra.PATH", toPath);
			
			ContextCompat.startForegroundService(this, intent);
		}
	}
	
	/*
	 * Широковещательный приемник
	 * для получения данных о завершении работы AudioCacheUpdater
	 */
	public class AudioCacheUpdaterReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			String action = intent.getAction();
			// Result of recording a finished download in a cache file that was not active when the
			// download reported back.
			if("com.zenbetro.saadalghamdi.AudioCacheUpdater.broadcast.SAVED".equals(action))
			{
				String fromUri = intent.getStringExtra("com.zenbetro.saadalghamdi.extra.KEY");
				if(fromUri != null && fromUri.length() > 0)
				{
					String toPath = intent.getStringExtra("com.zenbetro.saadalghamdi.extra.PATH");
					
					// оповещаем результаты в зависимости от добавочного параметра autoplay
					if(intent.getBooleanExtra("com.zenbetro.saadalghamdi.extra.AUTOPLAY", false))
					{
						PendingIntent autoplayIntent = intent.getParcelableExtra(
								"com.zenbetro.saadalghamdi.extra.AUTOPLAY_INTENT");
						
						if(autoplayIntent != null)
						{
							try
							{
								// A PendingIntent cancelled by its owner throws CanceledException;
								// that is ignored, and the download result is still broadcast.
								autoplayIntent.send();
							}
							catch(PendingIntent.CanceledException ignored) {}
						}
					}
					
					// Only downloads this service tracks decrement the active count; others are
					// just announced.
					if(isPendingDownload(fromUri))
					{
						removePendingDownload(fromUri);
						broadcastDownloaded(fromUri, toPath);
						onDownloadFinished();
					}
					else
					{
						broadcastDownloaded(fromUri, toPath);
					}
				}
			}
			else if("com.zenbetro.saadalghamdi.AudioCacheUpdater.broadcast.CANCELLED".equals(action))
			{
				String fromUri = intent.getStringExtra("com.zenbetro.saadalghamdi.extra.KEY");
				// Cancellation and error matter only for tracked downloads, and neither sends a
				// broadcast here.
				if(fromUri != null && fromUri.length() > 0 && isPendingDownload(fromUri))
				{
					removePendingDownload(fromUri);
					onDownloadFinished();
				}
			}
			else if("com.zenbetro.saadalghamdi.AudioCacheUpdater.broadcast.ERROR".equals(action))
			{
				String fromUri = intent.getStringExtra("com.zenbetro.saadalghamdi.extra.KEY");
				if(fromUri != null && fromUri.length() > 0 && isPendingDownload(fromUri))
				{
					removePendingDownload(fromUri);
					onDownloadFinished();
				}
			}
		}
	}
	
	/**
	 * Широковещательный приемник
	 * для получения данных о завершении фоновой загрузки файла
	 */
	public class FileDownloaderReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			String action = intent.getAction();
			String filename = intent.getStringExtra("com.zenbetro.saadalghamdi.extra.AUDIO_CACHE_FILENAME");
			// True only when the download was started for the list file that is active now; after
			// a switch, broadcasts are still handled if the active cache knows the URI.
			boolean cacheOK = filename != null && filename.equals(currentFilename);
			
			if("com.zenbetro.saadalghamdi.FileDownloader.broadcast.DOWNLOADING".equals(action))
			{
				//загрузчик сообщает о начале загрузки
				String fromUri = intent.getStringExtra("com.zenbetro.saadalghamdi.extra.FROM_URI");
				if(fromUri != null && fromUri.length() > 0 && (cacheOK || cache.hasItem(fromUri)))
				{
					String toPath = intent.getStringExtra("com.zenbetro.saadalghamdi.extra.TO_PATH");
					
					//Помечаем выбранный файл как закачиваемый
					cache.setStatus(fromUri, CacheItem.Status.DOWNLOADING);
					
					// Downloads announced here are tracked even if this service did not start
					// them; for ones it did start, the set already holds the URI.
					addPendingDownload(fromUri);
					
					//передаем данные о загрузке
					Intent moreIntent = new Intent();
					moreIntent.setAction("com.zenbetro.saadalghamdi.AudioCache.broadcast.DOWNLOADING");
					moreIntent.addCategory(Intent.CATEGORY_DEFAULT);
					moreIntent.putExtra("com.zenbetro.saadalghamdi.extra.FROM_URI", fromUri);
					moreIntent.putExtra("com.zenbetro.saadalghamdi.extra.TO_PATH", toPath);
					broadcastManager.sendBroadcast(moreIntent);
				}
				
			}
			// A plain if rather than else-if; the action strings differ, so at most one of the two
			// blocks runs.
			if("com.zenbetro.saadalghamdi.FileDownloader.broadcast.DOWNLOADED".equals(action))
			{
				String fromUri = intent.getStringExtra("com.zenbetro.saadalghamdi.extra.FROM_URI");
				if(fromUri != null && fromUri.length() > 0 &&
						(cacheOK || cache.hasItem(fromUri)))
				{
					String toPath = intent.getStringExtra("com.zenbetro.saadalghamdi.extra.TO_PATH");
					
					//Помечаем выбранный файл как загруженный
					cache.setKeep(fromUri, true);
					cache.setStatus(fromUri, CacheItem.Status.DOWNLOADED);
					
					//оповещаем результаты в зависимости от добавочного параметра autoplay
					if(intent.getBooleanExtra("com.zenbetro.saadalghamdi.extra.AUTOPLAY", false))
					{
						PendingIntent autoplayIntent = intent.getParcelableExtra("com.zenbetro.saadalghamdi.extra.AUTOPLAY_INTENT");
						if(autoplayIntent != null)
						{
							try
							{
								autoplayIntent.send();
							}
							catch(PendingIntent.CanceledException ignored) {}
						}
					}
					
					// Read before removal, because removePendingDownload deletes the entry that
					// isPendingDownload checks.
					boolean wasPending = cacheOK || isPendingDownload(fromUri);
					removePendingDownload(fromUri);
					
					//сообщаем о завершении загрузки
					broadcastDownloaded(fromUri, toPath);
					
					if(wasPending)
					{
						onDownloadFinished();
					}
				}
				
				// Runs even when the URI check above failed. Example: a download started under
				// "a.list" finishes after the user switched to "b.list"; cacheOK is false, so the
				// updater records it under "a.list", and it is also updated here if b's cache
				// knows the URI.
				if(!cacheOK)
				{
					String toPath = intent.getStringExtra("com.zenbetro.saadalghamdi.extra.TO_PATH");
					//добавим данные о загруженном файле
					startUpdater(filename, fromUri, toPath, intent);
				}
			}
			else if("com.zenbetro.saadalghamdi.FileDownloader.broadcast.PROGRESS".equals(action))
			{
				String fromUri = intent.getStringExtra("com.zenbetro.saadalghamdi.extra.FROM_URI");
				if(fromUri != null && fromUri.length() > 0 &&
						(cacheOK || cache.hasItem(fromUri)))
				{
					// Missing extras default to 0. Both values are cast to int for setProgress;
					// for example, 1,250,000 of 5,000,000 bytes shows the bar one quarter full.
					long progressBytes = intent.getLongExtra(
							"com.zenbetro.saadalghamdi.extra.PROGRESS_BYTES", 0);
					long totalBytes = intent.getLongExtra(
							"com.zenbetro.saadalghamdi.extra.TOTAL_BYTES", 0);
					
					String toPath = intent.getStringExtra("com.zenbetro.saadalghamdi.extra.TO_PATH");
					// The notification shows only the file name part of the target path.
					String fileTitle = toPath != null ? fileNameOf(toPath) : "";
					
					Notification notification = getNotificationBuilder()
							.setContentText(fileTitle)
							.setProgress((int)totalBytes,
									(int)progressBytes, false)
							.build();
					// Uses the same id as startForeground, so progress replaces the foreground
					// notification instead of adding a second one.
					notificationManager.notify(
							R.id.audio_download_notification,
							notification);
				}
			}
			else if("com.zenbetro.saadalghamdi.FileDownloader.broadcast.CANCELLED".equals(action))
			{
				String fromUri = intent.getStringExtra("com.zenbetro.saadalghamdi.extra.FROM_URI");
				if(fromUri != null && fromUri.length() > 0 &&
						(cacheOK || cache.hasItem(fromUri)))
				{
					//Помечаем выбранный файл как отмененный
					cache.setStatus(fromUri, CacheItem.Status.CANCELLED);
					
					// The active count drops for downloads of the current file even when they are
					// not in the pending set; the clamp in onDownloadFinished keeps it from going
					// negative.
					if(cacheOK || isPendingDownload(fromUri))
					{
						removePendingDownload(fromUri);
						onDownloadFinished();
					}
				}
			}
			else if("com.zenbetro.saadalghamdi.FileDownloader.broadcast.ERROR".equals(action))
			{
				String fromUri = intent.getStringExtra("com.zenbetro.saadalghamdi.extra.FROM_URI");
				if(fromUri != null && fromUri.length() > 0 &&
						(cacheOK || cache.hasItem(fromUri)))
				{
					//Помечаем выбранный файл статусом ошибки
					cache.setStatus(fromUri, CacheItem.Status.ERROR);
					
					//сообщаем результат
					String errorMessage = intent.getStringExtra("com.zenbetro.saadalghamdi.extra.ERROR_MESSAGE");
					// With a message, clients get ERROR carrying ERROR_MESSAGE and the URI as
					// FILE; without one, they get ERROR with an empty FILE.
					if(errorMessage != null && errorMessage.length() > 0)
					{
						broadcastErrorMessage(fromUri, errorMessage);
					}
					else
					{
						broadcastError();
					}
					
					if(cacheOK || isPendingDownload(fromUri))
					{
						removePendingDownload(fromUri);
						onDownloadFinished();
					}
				}
			}
		}
	}
	
	public static AudioCacheMap getCache(String filename)
	{
		// Returns null for a null or empty filename, or before any cache has been put.
		return filename != null && filename.length() > 0 && caches != null ? caches.get(filename)
				: null;
	}
	
	public static void putCache(String filename, AudioCacheMap cache)
	{
		// A null cache removes the entry, and a null or empty filename is ignored.
		if(filename != null && filename.length() > 0)
		{
			if(caches == null)
			{
				caches = new ConcurrentHashMap<>();
			}
			
			if(cache != null)
			{
				caches.put(filename, cache);
			}
			else
			{
				caches.remove(filename);
			}
		}
	}
	
	
	/**
	 * Stores a "notfound_" plus filename flag in this service's private preferences; apply()
	 * writes it asynchronously.
	 */
	private static void markNotFound(Context context, String filename)
	{
		if(filename != null && filename.length() > 0)
		{
			SharedPreferences prefs = context.getSharedPreferences("AudioCacheService", MODE_PRIVATE);
			if(prefs != null)
			{
				SharedPreferences.Editor editor = prefs.edit();
				if(editor != null)
				{
					editor.putBoolean("notfound_" + filename, true);
					editor.apply();
				}
			}
		}
	}
	
	@Override
	public int onStartCommand(Intent intent, int flags, int startId)
	{
		// Each action is handled synchronously here, and START_NOT_STICKY keeps the system from
		// recreating the service after it is killed unless start intents are still pending.
		final String action = intent.getAction();
		
		if(action.equals("com.zenbetro.saadalghamdi.AudioCache.action.START"))
		{
		
		}
		else if(action.equals("com.zenbetro.saadalghamdi.AudioCache.action.SAVE_CACHE"))
		{
			String filename = intent.getStringExtra("com.zenbetro.saadalghamdi.extra.FILENAME");
			// Falls back to the active file; if both names are empty, startSaving drops the
			// request.
			if(filename == null || filename.length() == 0)
			{
				if(currentFilename != null && currentFilename.length() > 0)
				{
					filename = currentFilename;
				}
			}
			
			// With ONLY_IF_CHANGED set, the save runs only when a status change has happened since
			// the start of the last completed save.
			final boolean onlyIfChanged = intent.getBooleanExtra("com.zenbetro.saadalghamdi.extra.ONLY_IF_CHANGED", false);
			//По умолчанию - сохраняем всегда
			
			if(!onlyIfChanged || hasUnsavedChanges())
			{
				saveCache(filename);
			}
		}
		else if(action.equals("com.zenbetro.saadalghamdi.AudioCache.action.LOAD_CACHE"))
		{
			String filename = intent.getStringExtra("com.zenbetro.saadalghamdi.extra.FILENAME");
			if(filename == null || filename.length() == 0)
			{
				if(currentFilename != null && currentFilename.length() > 0)
				{
					filename = currentFilename;
				}
			}
			
			loadCache(filename);
		}
		else if(action.equals("com.zenbetro.saadalghamdi.AudioCache.action.SET_ITEM"))
		{
		
		}
		else if(action.equals("com.zenbetro.saadalghamdi.AudioCache.action.DOWNLOAD"))
		{
			// Same path as the API call; its boolean result is not reported back to the sender.
			downloadFile(intent.getStringExtra("com.zenbetro.saadalghamdi.extra.FROM_URI"),
					intent.getBooleanExtra("com.zenbetro.saadalghamdi.extra.OVERWRITE", false),
					intent.getBooleanExtra("com.zenbetro.saadalghamdi.extra.AUTOPLAY", false),
					intent.getParcelableExtra("com.zenbetro.saadalghamdi.extra.AUTOPLAY_INTENT"));
		}
		else if(action.equals("com.zenbetro.saadalghamdi.AudioCache.action.DELETE"))
		{
			deleteFile(intent.getStringExtra("com.zenbetro.saadalghamdi.extra.FROM_URI"));
		}
		
		return START_NOT_STICKY;
	}
	
	@Override
	public void onTaskRemoved(Intent rootIntent)
	{
		super.onTaskRemoved(rootIntent);
	}
	
	final void broadcastLoaded(String filename)
	{
		// Сообщаем о возможности продолжить
		Intent moreIntent = new Intent();
		moreIntent.setAction("com.zenbetro.saadalghamdi.AudioCache.broadcast.LOADED");
		moreIntent.addCategory(Intent.CATEGORY_DEFAULT);
		moreIntent.putExtra("com.zenbetro.saadalghamdi.extra.FILENAME", filename);
		broadcastManager.sendBroadcast(moreIntent);
	}
	
	final void broadcastCancelled(String filename)
	{
		// Сообщаем о возможности продолжить
		Intent moreIntent = new Intent();
		moreIntent.setAction("com.zenbetro.saadalghamdi.AudioCache.broadcast.CANCELLED");
		moreIntent.addCategory(Intent.CATEGORY_DEFAULT);
		moreIntent.putExtra("com.zenbetro.saadalghamdi.extra.FILENAME", filename);
		broadcastManager.sendBroadcast(moreIntent);
	}
	
	final void broadcastError()
	{
		// Sends ERROR with an empty FILE extra and no message.
		broadcastError("");
	}
	
	private void broadcastError(String file)
	{
		Intent moreIntent = new Intent();
		moreIntent.setAction("com.zenbetro.saadalghamdi.AudioCache.broadcast.ERROR");
		moreIntent.addCategory(Intent.CATEGORY_DEFAULT);
		moreIntent.putExtra("com.zenbetro.saadalghamdi.extra.FILE", file);
		broadcastManager.sendBroadcast(moreIntent);
	}
	
	/**
	 * Uses the same ERROR action as broadcastError, adding ERROR_MESSAGE; receivers can tell the
	 * two apart by whether a message is present.
	 */
	final void broadcastErrorMessage(String file, String message)
	{
		Intent moreIntent = new Intent();
		moreIntent.setAction("com.zenbetro.saadalghamdi.AudioCache.broadcast.ERROR");
		moreIntent.addCategory(Intent.CATEGORY_DEFAULT);
		moreIntent.putExtra("com.zenbetro.saadalghamdi.extra.ERROR_MESSAGE", message);
		moreIntent.putExtra("com.zenbetro.saadalghamdi.extra.FILE", file);
		broadcastManager.sendBroadcast(moreIntent);
	}
	
	private void saveIfChanged()
	{
		//сохраним кэш, если в нем присутствуют изменения
		if(hasUnsavedChanges())
		{
			// Saves under currentFilename; nothing happens while that name is empty.
			startSaving(currentFilename, cache);
		}
	}
	
	/**
	 * Мержит кэш с текущим и удаляет его
	 *
	 * @param filename имя файла кэша
	 * @return true в случае успеха, false в случае ошибки
	 */
	private boolean mergeAndDelete(String filename)
	{
		// Only a file other than the active one can be merged; returns false for the active file
		// or an empty name.
		if(filename != null && filename.length() > 0 && !filename.equals(currentFilename))
		{
			AudioCacheMap loadedCache = getCache(filename);
			if(loadedCache != null)
			{
				//подключаем к себе listener событий кэша
				loadedCache.cacheEventListener = cacheEventListener;
				loadedCache.statusListener = cacheStatusListener;
				// The opposite direction to selectCache. Example: current "b", loaded "a": a's
				// cache takes in b's items, becomes active, and is stored as caches["b"]; then "a"
				// is dropped from the map and its file is deleted.
				if(loadedCache != cache && cache != null)
				{
					//переносим данные текущего кэша в загруженный
					loadedCache.mergeFrom(cache);
				}
				cache = loadedCache;
				//загруженный кэш становится кэшем текущего файла
				AudioCacheService.putCache(currentFilename, cache);
			}
			else
			{
				//кэш отсутствует
				return false;
			}
			
			// getFileStreamPath resolves the name inside the app's private files directory.
			// Deletion runs asynchronously, and its result is not used.
			File targetFile = getFileStreamPath(filename);
			final String targetPath = targetFile.getAbsolutePath();
			if(targetFile.exists())
			{
				FileDeleter fileDeleter = new FileDeleter(new FileDeleter.DeleteCallback()
				{
					@Override
					public void onDeleteResult(boolean result) {}
				});
				fileDeleter.execute(targetPath);
			}
			// Records the same flag that a merge-mode FILE_NOT_FOUND writes.
			markNotFound(AudioCacheService.this, filename);
			
			if(filename != null && filename.length() > 0 && caches != null)
			{
				// With the entry gone, a later getCache for this file returns null, so selectCache
				// would create a new cache and load it.
				caches.remove(filename);
			}
			return true;
		}
		return false;
	}
	
	/*
	Работа с файловыми кэшами
	 */
	
	/**
	 * Загружает файл с указанного адреса и сохраняет его в кэш
	 *
	 * @param fromUri   адрес файла
	 * @return true, если загрузка началась или файл уже в кэше, false, если что-то пошло не так
	 */
	@Override
	public boolean download(String fromUri)
	{
		// No overwrite, no autoplay and no follow-up intent.
		return downloadFile(fromUri, false, false, null);
	}
	
	/**
	 * Загружает файл с указанного адреса, предварительно проверяя его наличие в кэше,
	 * кэширует загруженный файл. После сохранения файла запускает задачу из переданного интента
	 *
	 * @param fromUri         адрес файла
	 * @param overwrite       перезаписать файл (даже если он находится в кэше)
	 * @param autoplay        автозапуск процесса после загрузки
	 * @param autoplayIntent  необязательный интент для запуска после загрузки
	 * @return true, если загрузка успешно стартовала, иначе false
	 */
	@Override
	public boolean downloadFile(String fromUri, boolean overwrite, boolean autoplay,
	                            PendingIntent autoplayIntent)
	{
		// A download already in flight counts as started, and nothing new is launched.
		if(isPendingDownload(fromUri))
		{
			return true;
		}
		
		if(cache != null && fromUri != null && fromUri.length() > 0)
		{
			//проверка уже существования файла в кэше
			if(!overwrite && cache.isSaved(fromUri))
			{
				String path = cache.getPath(fromUri);
				if(new File(path).exists())
				{
					cache.setStatus(fromUri, CacheItem.Status.READY);
					
					//отмечаем, что файл уже загружен
					broadcastAlreadyInCache(fromUri, path);
					
					return true;
				}
			}
			
			// Without a network the method returns false before the item's status changes.
			if(!NetworkUtils.isNetworkAvailable())
			{
				return false;
			}
			
			//Помечаем загрузку как поставленную в очередь
			cache.setStatus(fromUri, CacheItem.Status.QUEUED);
			
			//Создаем папку из пути, если ее почему-то нет
			new File(cache.getDirectory()).mkdirs();
			
			//Устанавливаем путь к загружаемому файлу исходя из его имени
			String toPath = cache.createPath(fromUri);
			// The path is stored before the intent reads it back with getPath.
			cache.setPath(fromUri, toPath);
			
			final Intent i = new Intent(this, FileDownloader.class);
			i.putExtra("com.zenbetro.saadalghamdi.extra.FROM_URI", fromUri);
			i.putExtra("com.zenbetro.saadalghamdi.extra.TO_PATH", cache.getPath(fromUri));
			i.putExtra("com.zenbetro.saadalghamdi.extra.ACCEPT_HEADER", "audio/*");
			i.putExtra("com.zenbetro.saadalghamdi.extra.AUTOPLAY", autoplay);
			// Lets FileDownloaderReceiver recognise broadcasts for this download as foreign if the
			// active list changes before they arrive.
			i.putExtra("com.zenbetro.saadalghamdi.extra.AUDIO_CACHE_FILENAME", currentFilename);
			i.putExtra("com.zenbetro.saadalghamdi.extra.TIMESTAMP", System.currentTimeMillis());
			
			if(autoplayIntent != null)
			{
				i.putExtra("com.zenbetro.saadalghamdi.extra.AUTOPLAY_INTENT", autoplayIntent);
			}
			
			i.putExtra("com.zenbetro.saadalghamdi.extra.OVERWRITE", false);
			
			//запрещаем загружать html файлы
			ArrayList<String> mime = new ArrayList<>();
			// The downloader is given text/html as a MIME type to reject.
			mime.add("text/html");
			i.putStringArrayListExtra("com.zenbetro.saadalghamdi.extra.UNACCEPTABLE_MIME_TYPES", mime);
			
			//сразу показываем уведомление о загрузке, в дальнейшем
			//оно обновляется в виде прогрессбара
			startForegroundWith(getNotificationBuilder()
					.setContentText("")
					.build());
			
			startService(i);
			
			// Added after the start; the DOWNLOADING broadcast adds the same URI again with no
			// effect.
			addPendingDownload(fromUri);
			
			return true;
		}
		
		return false;
	}
	
	/**
	 * Удаляет ранее загруженный файл и очищает соответствующую ему запись в кэше
	 *
	 * @param fromUri адрес файла
	 * @return true, если файл отмечен в кэше как сохраненный и его удаление выполнено или запущено,
	 * иначе false
	 */
	@Override
	public boolean deleteFile(final String fromUri)
	{
		// Only items marked saved qualify. It returns true without doing anything when the stored
		// path is empty, and resets the flags synchronously when the file is already gone.
		if(cache != null && fromUri != null && fromUri.length() > 0 &&
				cache.isSaved(fromUri))
		{
			final String filePath = cache.getPath(fromUri);
			if(filePath != null && filePath.length() > 0)
			{
				File targetFile = new File(filePath);
				if(targetFile.exists())
				{
					//объект, обеспечивающий асинхронное удаление файла
					FileDeleter fileDeleter = new FileDeleter(
							new FileDeleter.DeleteCallback()
							{
								@Override
								public void onDeleteResult(boolean result)
								{
									// Runs when the asynchronous delete finishes and acts on
									// whatever cache is active at that moment.
									if(result)
									{
										//если файл удалился, убираем метку о необходимости
										//его хранить
										cache.setKeep(fromUri, false);
										cache.setStatus(fromUri, CacheItem.Status.READY);
										
										//посылаем широковещательное сообщение
										broadcastDeleted(fromUri, filePath);
									}
									else
									{
										//сообщаем, что файл не удалился
										broadcastErrorMessage(fromUri,
												getString(R.string.unable_to_delete_file, filePath));
									}
								}
							}
					);
					
					// Returns true once the deletion has started; the outcome arrives later as
					// DELETED or ERROR.
					fileDeleter.execute(filePath);
					return true;
				}
				else
				{
					//файла нет - снимаем метку хранения,
					//статус READY означает возможность загрузки
					cache.setKeep(fromUri, false);
					cache.setStatus(fromUri, CacheItem.Status.READY);
				}
			}
			
			return true;
		}
		
		return false;
	}
	
	private void startForegroundWith(Notification initialNotification)
	{
		// Each call raises the count by one; repeated startForeground calls with the same id
		// replace the notification rather than add one.
		activeDownloads++;
		startForeground(R.id.audio_download_notification, initialNotification);
	}
	
	private NotificationCompat.Builder getNotificationBuilder()
	{
		if(notificationBuilder == null)
		{
			// Uses the same channel as onCreate. Ongoing, alert-once and no timestamp keep the
			// repeated progress updates from alerting the user again.
			notificationBuilder
					= new NotificationCompat.Builder(getApplicationContext(), "audio_cache")
					.setContentTitle(getString(R.string.status_downloading))
					.setCategory(NotificationCompat.CATEGORY_SERVICE)
					.setSmallIcon(android.R.drawable.stat_sys_download)
					.setTicker("")
					.setOnlyAlertOnce(true)
					.setOngoing(true)
					.setShowWhen(false);
		}
		
		return notificationBuilder;
	}
	
	final void broadcastDownloaded(String fromUri, String toPath)
	{
		Intent moreIntent = new Intent();
		moreIntent.setAction("com.zenbetro.saadalghamdi.AudioCache.broadcast.DOWNLOADED");
		moreIntent.addCategory(Intent.CATEGORY_DEFAULT);
		moreIntent.putExtra("com.zenbetro.saadalghamdi.extra.FROM_URI", fromUri);
		moreIntent.putExtra("com.zenbetro.saadalghamdi.extra.TO_PATH", toPath);
		broadcastManager.sendBroadcast(moreIntent);
	}
	
	private void broadcastAlreadyInCache(String fromUri, String toPath)
	{
		Intent moreIntent = new Intent();
		moreIntent.setAction("com.zenbetro.saadalghamdi.AudioCache.broadcast.ALREADY_IN_CACHE");
		moreIntent.addCategory(Intent.CATEGORY_DEFAULT);
		moreIntent.putExtra("com.zenbetro.saadalghamdi.extra.FROM_URI", fromUri);
		moreIntent.putExtra("com.zenbetro.saadalghamdi.extra.TO_PATH", toPath);
		
		broadcastManager.sendBroadcast(moreIntent);
	}
	
	final void broadcastDeleted(String fromUri, String toPath)
	{
		Intent moreIntent = new Intent();
		moreIntent.setAction("com.zenbetro.saadalghamdi.AudioCache.broadcast.DELETED");
		moreIntent.addCategory(Intent.CATEGORY_DEFAULT);
		moreIntent.putExtra("com.zenbetro.saadalghamdi.extra.FROM_URI", fromUri);
		moreIntent.putExtra("com.zenbetro.saadalghamdi.extra.TO_PATH", toPath);
		broadcastManager.sendBroadcast(moreIntent);
	}
	
	/**
	 * Assigned at construction, before onCreate attaches it. Every status change in the attached
	 * cache marks the cache as changed, is broadcast as STATUS_CHANGE with the enum name and URI,
	 * and is then forwarded to statusListener if one is set.
	 */
	private AudioCacheApi.StatusListener cacheStatusListener = new StatusListener()
	{
		@Override
		public void onStatusChanged(String fromUri, CacheItem.Status status)
		{
			//обновляем данные об активности загрузки
			lastChangeTime = System.currentTimeMillis();
			
			Intent intent = new Intent();
			intent.setAction("com.zenbetro.saadalghamdi.AudioCache.broadcast.STATUS_CHANGE");
			intent.addCategory(Intent.CATEGORY_DEFAULT);
			intent.putExtra("com.zenbetro.saadalghamdi.extra.STATUS", status.name());
			intent.putExtra("com.zenbetro.saadalghamdi.extra.FILE", fromUri);
			
			broadcastManager.sendBroadcast(intent);
			
			if(statusListener != null)
			{
				statusListener.onStatusChanged(fromUri, status);
			}
		}
	};
}
