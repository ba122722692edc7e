package com.zenbetro.saadalghamdi;

/**
 * Запись кэша об одном файле: путь, размер, статус и метка хранения
 */
public class CacheItem
{
	public enum Status
	{
		// READY means the file may be downloaded
		READY,
		QUEUED,
		DOWNLOADING,
		DOWNLOADED,
		CANCELLED,
		ERROR
	}
	
	public String path = "";
	public int size;
	public Status status = Status.READY;
	// A kept file is not deleted when its item leaves a full cache
	public boolean keep;
	
	public static CacheItem createEmpty()
	{
		return new CacheItem();
	}
}
