/*
 * Loads a bitmap off the UI thread from one of three sources, chosen by the source number given to
 * the constructor. It stores the bitmap in a BitmapMemoryCache under a key taken from the first
 * parameter. It then hands the bitmap to the cache to update an image on the UI thread.
 */
package com.pelbefen.asynctask;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Point;
import android.net.Uri;
import android.os.AsyncTask;

import com.pelbefen.util.BitmapMemoryCache;
import com.pelbefen.util.FileFunctionality;
import com.pelbefen.util.ImageFunctionality;

/**
 * Update ui thread with bitmap async
 */
public class BitmapLoaderAsyncTask extends AsyncTask<Object, Void, Bitmap> {

    private Activity mActivity;
    private String mProvider;
    protected BitmapMemoryCache mMemoryCache;
    private int mSource;

    public BitmapLoaderAsyncTask(Activity activity, String provider, BitmapMemoryCache cache, int source) {
        mActivity = activity;
        mProvider = provider;
        mMemoryCache = cache;
        mSource = source;
    }

    @Override
    protected Bitmap doInBackground(Object... params) {
        Bitmap bitmap = null;
        if (params != null) {
            // Source 0 reads a Uri, 1 a content Uri and 2 a Base64 string; any other source, or
            // parameters of the wrong type or count, leaves the bitmap null.
            switch (mSource) {
                case 0:
                    if (params.length >=1 && params[0] instanceof Uri) {
                        bitmap = ImageFunctionality.loadScaledBitmapFromUri(mActivity, (Uri)params[0], new Point(0,0), false);
                    }
                    break;
                case 1:
                    if (params.length >=1 && params[0] instanceof Uri) {
                        bitmap = ImageFunctionality.loadScaledBitmapFromContentUri(mActivity, (Uri)params[0], new Point(0,0), false);
                    }
                    break;
                case 2:
                    // params[0] is the cache key, params[1] the Base64 image data
                    if (params.length >=2 && params[0] instanceof String) {
                        bitmap = ImageFunctionality.decodeBase64StringToBitmap((String) params[1]);
                    }
                    break;
            }
        }
        // The key is the first parameter as text: the Uri string for sources 0 and 1, and the
        // given key for source 2. A bitmap whose key equals the camera cache file Uri is returned
        // but not cached.
        String uri = String.valueOf(params[0]);
        if (bitmap != null && uri.compareTo(FileFunctionality.getCacheFileUriForCamera(mActivity, mProvider).toString()) != 0) {
            mMemoryCache.addBitmap(uri, bitmap);
        }
        return bitmap;
    }

    @Override
    protected void onPostExecute(Bitmap bitmap) {
        super.onPostExecute(bitmap);
        // The image is updated only while the activity is set and a bitmap was produced.
        if (mActivity != null && bitmap != null) {
            mMemoryCache.updateImageBitmap(mActivity, bitmap);
        }
    }
}
