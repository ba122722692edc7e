package com.zenbetro.saadalghamdi;

import android.content.Context;
import android.net.Uri;
import android.os.Environment;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.DataInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Cache items keyed by uri, from the least to the most recently used. Setting a value on an
 * unknown uri adds its item. The map holds at most size items: past that, the least recently used
 * item that is not kept leaves, and its file is deleted.
 */
public class AudioCacheMap
{
	public interface CacheEventListener
	{
		void onFileDeleted(String fromUri, String path, boolean result);
	}
	
	public static final AudioCacheMap EMPTY = new AudioCacheMap(0, null);
	
	public volatile AudioCacheApi.StatusListener statusListener;
	public volatile CacheEventListener cacheEventListener;
	
	private final int size;
	private final LinkedHashMap<String, CacheItem> items = new LinkedHashMap<>(16, 0.75f, true);
	
	public AudioCacheMap(int size, CacheEventListener cacheEventListener)
	{
		this.size = size;
		this.cacheEventListener = cacheEventListener;
	}
	
	/**
	 * Папка загруженных файлов, например /sdcard/quran
	 */
	public String getDirectory()
	{
		return new File(Environment.getExternalStorageDirectory(), "quran").getAbsolutePath();
	}
	
	public synchronized CacheItem getItem(String uri)
	{
		CacheItem item = items.get(uri);
		return item != null ? item : CacheItem.createEmpty();
	}
	
	public synchronized boolean hasItem(String uri)
	{
		return items.containsKey(uri);
	}
	
	/**
	 * Whether the item's file was stored and is kept
	 */
	public synchronized boolean isSaved(String uri)
	{
		CacheItem item = items.get(uri);
		return item != null && item.keep && item.path.length() > 0;
	}
	
	public String getPath(String uri)
	{
		return getItem(uri).path;
	}
	
	public String getFileName(String uri)
	{
		return new File(getPath(uri)).getName();
	}
	
	public void setSize(String uri, int size)
	{
		itemOf(uri).size = size;
	}
	
	public void setSizeAndStatus(String uri, int size, CacheItem.Status status)
	{
		setSize(uri, size);
		setStatus(uri, status);
	}
	
	public void setStatus(String uri, CacheItem.Status status)
	{
		itemOf(uri).status = status;
		
		AudioCacheApi.StatusListener listener = statusListener;
		if(listener != null)
		{
			listener.onStatusChanged(uri, status);
		}
	}
	
	public void setKeep(String uri, boolean keep)
	{
		itemOf(uri).keep = keep;
	}
	
	public void setPath(String uri, String path)
	{
		itemOf(uri).path = path;
	}
	
	/**
	 * Путь к файлу в папке кэша, названному по последнему сегменту адреса
	 */
	public String createPath(String uri)
	{
		return new File(getDirectory(), Uri.parse(uri).getLastPathSegment()).getAbsolutePath();
	}
	
	/**
	 * Brings in the other map's items; where both hold a uri, the other's item wins
	 */
	public void mergeFrom(AudioCacheMap other)
	{
		List<Map.Entry<String, CacheItem>> otherItems;
		synchronized(other)
		{
			otherItems = new ArrayList<>(other.items.entrySet());
		}
		
		for(Map.Entry<String, CacheItem> entry : otherItems)
		{
			put(entry.getKey(), entry.getValue());
		}
	}
	
	/**
	 * Writes the items to the file of the app's files folder as a JSON array, least recently used
	 * first
	 */
	synchronized void write(Context context, String filename) throws IOException
	{
		JSONArray array = new JSONArray();
		try
		{
			for(Map.Entry<String, CacheItem> entry : items.entrySet())
			{
				CacheItem item = entry.getValue();
				array.put(new JSONObject()
						.put("uri", entry.getKey())
						.put("path", item.path)
						.put("size", item.size)
						.put("status", item.status.name())
						.put("keep", item.keep));
			}
		}
		catch(JSONException e)
		{
			throw new IOException(e);
		}
		
		try(OutputStream out = context.openFileOutput(filename, Context.MODE_PRIVATE))
		{
			out.write(array.toString().getBytes("UTF-8"));
		}
	}
	
	/**
	 * Reads a map that write stored
	 *
	 * @throws java.io.FileNotFoundException when there is no such file
	 */
	static AudioCacheMap read(Context context, String filename, int size) throws IOException
	{
		File file = context.getFileStreamPath(filename);
		byte[] data = new byte[(int)file.length()];
		try(DataInputStream in = new DataInputStream(new FileInputStream(file)))
		{
			in.readFully(data);
		}
		
		AudioCacheMap map = new AudioCacheMap(size, null);
		try
		{
			JSONArray array = new JSONArray(new String(data, "UTF-8"));
			for(int i = 0; i < array.length(); i++)
			{
				JSONObject json = array.getJSONObject(i);
				CacheItem item = new CacheItem();
				item.path = json.getString("path");
				item.size = json.getInt("size");
				item.status = CacheItem.Status.valueOf(json.getString("status"));
				item.keep = json.getBoolean("keep");
				map.items.put(json.getString("uri"), item);
			}
		}
		catch(JSONException | IllegalArgumentException e)
		{
			throw new IOException(e);
		}
		return map;
	}
	
	private synchronized CacheItem itemOf(String uri)
	{
		CacheItem item = items.get(uri);
		if(item == null)
		{
			item = new CacheItem();
			put(uri, item);
		}
		return item;
	}
	
	private synchronized void put(String uri, CacheItem item)
	{
		items.put(uri, item);
		if(items.size() <= size)
		{
			return;
		}
		
		// Least recently used first; kept items and the one just put stay
		for(Iterator<Map.Entry<String, CacheItem>> it = items.entrySet().iterator(); it.hasNext(); )
		{
			Map.Entry<String, CacheItem> entry = it.next();
			if(!entry.getValue().keep && !entry.getKey().equals(uri))
			{
				String path = entry.getValue().path;
				it.remove();
				
				File file = new File(path);
				CacheEventListener listener = cacheEventListener;
				if(path.length() > 0 && file.exists())
				{
					boolean result = file.delete();
					if(listener != null)
					{
						listener.onFileDeleted(entry.getKey(), path, result);
					}
				}
				return;
			}
		}
	}
}
