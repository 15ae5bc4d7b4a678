/*
 * Callbacks for dragging a view, with coordinates reported against a ListView.
 */
package com.pelbefen.interfaces;

import android.view.View;
import android.widget.ListView;

public interface IDragListener {
    void onStartDrag(View view);

    void onStopDrag(View view);

    void onDrag(int x, int y, ListView listView);
}
