package com.pelbefen.expenses.widget;

import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.Context;
import android.content.Intent;
import android.widget.RemoteViews;

import com.pelbefen.expenses.R;
import com.pelbefen.expenses.screen.MainActivity;

/**
 * Home-screen widget whose tap opens MainActivity with ACTION_OPEN_CAMERA, so MainActivity can
 * tell this launch apart from the other widgets by the action alone.
 */
public class CameraWidgetProvider extends AppWidgetProvider {

    /**
     * MainActivity compares the incoming action against this value, so both sides must stay in
     * step.
     */
    public static final String ACTION_OPEN_CAMERA = "OPEN_CAMERA";
    private static final int CAMERA_REQUEST_CODE = 1000;

    @Override
    public void onUpdate(Context context, AppWidgetManager appWidgetManager, int[] appWidgetIds) {
        // Perform this loop procedure for each App Widget that belongs to this provider
        for (int appWidgetId : appWidgetIds) {
            // Intent that opens the camera screen when the widget is clicked
            Intent intent = new Intent(context, MainActivity.class);
            // The action is part of PendingIntent identity, so this click target stays distinct
            // from the other widgets' targets even if the request code matches.
            intent.setAction(ACTION_OPEN_CAMERA);
            // NEW_TASK is needed because the launch comes from outside an activity; CLEAR_TASK
            // drops any existing back stack so the camera screen starts fresh.
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_CLEAR_TASK);

            // With flags 0, an existing matching PendingIntent is reused as is rather than
            // replaced.
            PendingIntent pendingIntent = PendingIntent.getActivity(context, CAMERA_REQUEST_CODE, intent, 0);

            // Get the layout for the App Widget and attach an on-click listener
            // to the button
            RemoteViews views = new RemoteViews(context.getPackageName(), R.layout.widget_camera);
            views.setOnClickPendingIntent(R.id.widget_camera, pendingIntent);

            // Tell the AppWidgetManager to perform an update on the current app widget
            appWidgetManager.updateAppWidget(appWidgetId, views);
        }
    }

}
