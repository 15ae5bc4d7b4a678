/*
 * An Application subclass that holds one process-wide bitmap cache, created lazily, and resets
 * file state at startup. onCreate clears canUseFileSystem, deletes saved files through
 * ExpensesDynamicPreference and builds the cache at once. The cache's image callback sends each
 * loaded bitmap to the ExpenseDetailsFragment in MainActivity, if that fragment is present.
 */
package com.pelbefen.expenses.screen;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.graphics.Bitmap;
import android.support.multidex.MultiDexApplication;

import com.pelbefen.expenses.preference.ExpensesDynamicPreference;
import com.pelbefen.expenses.util.ExpensesFileFunctionality;
import com.pelbefen.interfaces.IUpdateImage;
import com.pelbefen.util.BitmapMemoryCache;
import com.pelbefen.util.CommonLog;

public class MainApplication extends MultiDexApplication
{
    /**
     * Static, so the cache outlives any single activity; it is created on the first
     * getBitmapMemoryCache call.
     */
    private static BitmapMemoryCache BITMAP_MEMORY_CACHE;
    public static boolean canUseFileSystem = false;
    @SuppressLint("StaticFieldLeak")
    public static boolean IS_APP_RUNNING = false;

    /**
     * An unsynchronized lazy getter; onCreate calls it first on the main thread, so the instance
     * exists before other code asks for it.
     */
    public static BitmapMemoryCache getBitmapMemoryCache()
    {
        if (BITMAP_MEMORY_CACHE == null)
        {
            BITMAP_MEMORY_CACHE = new BitmapMemoryCache(ExpensesFileFunctionality.getPath(), new IUpdateImage()
            {
                @Override
                public void updateImageBitmap(Activity activity, Bitmap bitmap)
                {
                    // Ignores other activities and null bitmaps.
                    if (activity instanceof MainActivity && bitmap != null)
                    {
                        try
                        {
                            // cast to MainActivity to obtain the fragment
                            ExpenseDetailsFragment fragment = (ExpenseDetailsFragment) ((MainActivity) activity).getFragmentByTag("ExpenseDetailsFragment");

                            // The fragment is absent when the details screen is not in the
                            // activity.
                            if (fragment != null)
                            {
                                fragment.updatePhotoSection(bitmap);
                            }
                        }
                        catch (Exception e)
                        {
                            // A failed cast or update is logged and dropped, so a late image does
                            // not crash the activity.
                            CommonLog.error(getClass().getName(), e.toString());
                        }
                    }
                }
            });
        }

        return BITMAP_MEMORY_CACHE;
    }

    @Override
    public void onCreate()
    {
        super.onCreate();

        // Reset on every process start, before the saved files are deleted.
        canUseFileSystem = false;
        ExpensesDynamicPreference.deleteSavedFiles(this);

        getBitmapMemoryCache();
    }
}
