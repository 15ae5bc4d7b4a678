/*
 * Stand-in for the Google Maps for Work SDK (com.google.android.m4b.maps, a renderer no registry
 * serves): a FrameLayout (inflated from the layout) showing a plain light placeholder instead of
 * map tiles. getMap gives its GoogleMap at once; the lifecycle calls have nothing to do.
 */
package com.google.android.m4b.maps;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Bundle;
import android.util.AttributeSet;
import android.widget.FrameLayout;

public class MapView extends FrameLayout {

    private static final int PLACEHOLDER_COLOR = 0xFFE8E6E1;

    private final GoogleMap map;

    public MapView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setBackgroundColor(PLACEHOLDER_COLOR);
        map = new GoogleMap(this);
    }

    public GoogleMap getMap() {
        return map;
    }

    public void onCreate(Bundle savedInstanceState) {
    }

    public void onResume() {
    }

    public void onPause() {
    }

    public void onDestroy() {
    }

    public void onLowMemory() {
    }

    /** The view as it is drawn now, in a Bitmap of its size (at least 1x1). */
    Bitmap drawToBitmap() {
        Bitmap bitmap = Bitmap.createBitmap(Math.max(1, getWidth()), Math.max(1, getHeight()),
                Bitmap.Config.ARGB_8888);
        draw(new Canvas(bitmap));
        return bitmap;
    }
}
