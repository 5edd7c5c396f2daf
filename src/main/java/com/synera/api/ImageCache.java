/*
 * Stores ImageCacheData in one Hashtable under string keys built from three kinds of key: a URL
 * path as is, an int id through String.valueOf, or a Bitmap's hashCode through String.valueOf. The
 * id 42 and the URL "42" therefore map to the same entry. The add, get and remove overloads for
 * each key kind build the key the same way, so an entry must be removed with the same kind of key
 * it was added with. Every method is synchronized on the cache instance.
 */
package com.synera.api;

import android.graphics.Bitmap;
import android.util.Log;

import com.synera.api.logging.LDLog;

import java.util.Hashtable;

public class ImageCache {
	
	/**
	 * A Hashtable rejects null keys and values with a NullPointerException, so a null URL or null
	 * data fails on put.
	 */
	private Hashtable<String, ImageCacheData> cache;
	
	public ImageCache(){
		cache = new Hashtable<String, ImageCacheData>();
	} 
	
	public synchronized void add(String urlPath, ImageCacheData data){ LDLog.log(Log.VERBOSE, "image-cache", "Add using url: " + urlPath);
		cache.put(urlPath, data);
	}
	
	public synchronized void add(Integer textureId, ImageCacheData data){
		cache.put(String.valueOf(textureId), data);
	}
	
	public synchronized void add(Bitmap bmp, ImageCacheData data){
		// A Bitmap is found again only through an object with the same hashCode, since no other
		// link to the Bitmap is kept.
		Integer key = bmp.hashCode();
		cache.put(String.valueOf(key), data);
	}
	
	/**
	 * Routes by runtime type; any key that is neither String nor Bitmap is cast to Integer, so
	 * another type throws ClassCastException.
	 */
	public synchronized void add(Object key, ImageCacheData data){
		if (key instanceof String){
			add((String) key, data);
		} else if (key instanceof Bitmap){
			add((Bitmap) key, data);
		} else {
			add((Integer) key, data);
		}
	}
	
	public synchronized ImageCacheData get(String urlPath){
		ImageCacheData imcd = cache.get(urlPath);
		if (imcd == null){
			// A miss is logged only for URL lookups; the id and Bitmap lookups return null
			// silently.
			LDLog.log(Log.VERBOSE, "image-cache", "Can not find " + urlPath);
		}
		return imcd;
	}
	
	public synchronized ImageCacheData get(Integer id){
		return cache.get(String.valueOf(id));
	}
	
	public synchronized ImageCacheData get(Bitmap bmp){
		Integer id = bmp.hashCode();
		return cache.get(String.valueOf(id));
	} 
	
	public synchronized ImageCacheData remove(String urlPath){
		return cache.remove(urlPath);
	}
	
	public synchronized ImageCacheData remove(int resourceId){
		return cache.remove(String.valueOf(resourceId));
	}
	
	public synchronized ImageCacheData remove(Bitmap bmp){
		Integer id = bmp.hashCode();
		return cache.remove(String.valueOf(id));
	}
	
}
