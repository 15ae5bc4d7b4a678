package com.pelbefen.util;

import android.app.Activity;
import android.graphics.Bitmap;
import android.net.Uri;
import android.support.v4.util.LruCache;

import com.pelbefen.asynctask.BitmapLoaderAsyncTask;
import com.pelbefen.interfaces.IUpdateImage;

/**
 * Memory cache for images keyed by URI string or by a caller key. Entries are held as JPEG bytes,
 * so every hit decodes a new Bitmap. Misses are loaded by BitmapLoaderAsyncTask.
 */
public class BitmapMemoryCache {
	public static final int SOURCE_URI = 0;
	public static final int SOURCE_CONTENT_URI = 1;
	public static final int SOURCE_STRING_BASE64 = 2;
	
	// LRU memory cache
	private final static int sMAX_MEMORY_CACHE_IN_KB = (int) (Runtime.getRuntime().maxMemory() / 1024);
	/**
	 * One eighth of the heap limit in KB. A 64 MB limit gives 65536 KB and a budget of 8192 KB.
	 */
	private final static int sMEMORY_CACHE = sMAX_MEMORY_CACHE_IN_KB / 8;
	private LruCache<String, byte[]> mMemoryCache;
	
	private String mProvider;
	private IUpdateImage mUpdateCallback;
	
	public BitmapMemoryCache(String authorities, IUpdateImage callback) {
		mProvider = authorities;
		mMemoryCache = new LruCache<String, byte[]>(sMEMORY_CACHE) {
			@Override
			protected int sizeOf(String key, byte[] bits) {
				return sizeInKb(key, bits);
			}
			protected int sizeInKb(String key, byte[] bits) {
				// Sizes are in KB to match the budget and round down, so entries under 1024 bytes
				// count as 0 and never push anything out.
				return bits.length / 1024;
			}
		};
			
		mUpdateCallback = callback;		
	}
	
	
	/**
	 * Updates an image with the bitmap specified.
	 * @param activity the activity context.
	 * @param bmp the Bitmap for the new image.
	 */
	public void updateImageBitmap(Activity activity, Bitmap bmp) {
		// With no callback a cache hit still reports true but shows nothing.
		if (mUpdateCallback!=null) {
			mUpdateCallback.updateImageBitmap(activity, bmp);
		}
	}
	
	public void loadBitmapFromBase64String(Activity activity, String key, String binaryString) {
		// Null input returns without loading or calling back.
		if (activity == null || key == null || binaryString == null) {return;}
		// Try to load from memory cache first
		if (setImageBitmapFromMemCache(activity, key)) {
			return;
		} else {
			// Base64 entries use the caller's key, while URI entries use uri.toString(). The same
			// URI through either URI loader therefore shares one entry.
			launchAsyncTask(activity, SOURCE_STRING_BASE64, key, binaryString);
		}
	}
	

	/**
	 * Loads a bitmap into an Activity and handles caching.
	 * @param activity the activity context.
	 * @param uri the Uri for the image.
	 */
	public void loadBitmapFromUri(Activity activity, Uri uri) {
		if (activity == null || uri == null) {return;}
		String cacheKey = uri.toString();
		// Try to load from memory cache first
		if (setImageBitmapFromMemCache(activity, cacheKey)) {
			return;
		} else {
			launchAsyncTask(activity, SOURCE_URI, uri);
		}
	}
	
	/**
	 * Loads a bitmap into an Activity and handles caching.
	 * @param activity the activity context.
	 * @param uri the Uri for the image.
	 */
	public void loadBitmapFromContentUri(Activity activity, Uri uri) {
		if (activity == null || uri == null) {return;}
		String cacheKey = uri.toString();
		// Try to load from memory cache first
		if (setImageBitmapFromMemCache(activity, cacheKey)) {
			return;
		} else {			
			launchAsyncTask(activity, SOURCE_CONTENT_URI, uri);
		}
	}
	
	
	/**
	 * Adds a bitmap with a specific key to the cache.
	 * @param key the key to add the bitmap.
	 * @param bitmap the bitmap to be cached.
	 */
	public void addBitmap(String key, Bitmap bitmap) {
		if (key != null && bitmap != null) {
			// An existing entry under the same key is replaced.
			mMemoryCache.put(key, ImageFunctionality.encodeJPG(bitmap));
		}
	}
	
	/**
	 * Sets a bitmap into an activity if is inside the memory cache.
	 * @param activity the activity context.
	 * @param key the key of the bitmap to retrieve.	
	 * @return true if the bitmap is in cache and it was retrieved. False otherwise.
	 */
	public boolean setImageBitmapFromMemCache(Activity activity, String key) {
		final Bitmap bitmap = getBitmapFromMemCache(key);
		boolean mem_flag = bitmap!=null;
		if (mem_flag) {	
			updateImageBitmap(activity,bitmap);
		}
		
		return mem_flag;
	}
	
	/**
	 * Gets a bitmap from the memory cache with a specific key.
	 * @param key the key of the bitmap to retrieve.
	 * @return the cached bitmap, or null if it is not cached.
	 */
	private Bitmap getBitmapFromMemCache(String key) {
		byte[] data = mMemoryCache.get(key);
		if (data!=null) {
			return ImageFunctionality.decodeJPGBinaryToBitmap(data);
		} else {
			return null;
		}
	}
	
	/*
	 * Launches the desired AsyncTask
	 */
	private void launchAsyncTask(Activity activity, int source, Object... values) {
		// A new task starts for each miss, so two requests for the same key before either finishes
		// both load it.
		BitmapLoaderAsyncTask lat = new BitmapLoaderAsyncTask(activity, mProvider, this, source);
		lat.execute(values);
	}

	
}
