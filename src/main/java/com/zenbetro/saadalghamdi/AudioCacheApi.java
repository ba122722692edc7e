package com.zenbetro.saadalghamdi;

import android.app.PendingIntent;

/**
 * Calls that a client of the app makes on the audio cache once it has bound AudioCacheService.
 */
public interface AudioCacheApi
{
	/**
	 * Told of each status that is set on a cache item
	 */
	interface StatusListener
	{
		void onStatusChanged(String fromUri, CacheItem.Status status);
	}
	
	String getCacheDirectory();
	
	CacheItem getItem(String uri);
	
	boolean hasItem(String uri);
	
	boolean isItemSaved(String uri);
	
	String getItemPath(String uri);
	
	String getItemFileName(String uri);
	
	void setItemSize(String uri, int size);
	
	void setItemSizeAndStatus(String uri, int size, CacheItem.Status status);
	
	void setItemStatus(String uri, CacheItem.Status status);
	
	void setItemKeep(String uri, boolean keep);
	
	boolean download(String fromUri);
	
	boolean downloadFile(String fromUri, boolean overwrite, boolean autoplay,
	                     PendingIntent autoplayIntent);
	
	boolean deleteFile(String fromUri);
}
