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
 * Home-screen widget whose tap opens MainActivity with ACTION_OPEN_MANUAL, leading to the manual
 * expense screen.
 */
public class ManualWidgetProvider extends AppWidgetProvider {

    /**
     * MainActivity matches on this exact string, so renaming it here alone would break the widget.
     */
    public static final String ACTION_OPEN_MANUAL = "OPEN_MANUAL";
    private static final int MANUAL_REQUEST_CODE = 1001;

    @Override
    public void onUpdate(Context context, AppWidgetManager appWidgetManager, int[] appWidgetIds) {
        // Perform this loop procedure for each App Widget that belongs to this provider
        for (int appWidgetId : appWidgetIds) {
            // Intent that opens the manual expense screen when the widget is clicked
            Intent intent = new Intent(context, MainActivity.class);
            // The distinct action, not the request code, is what keeps this PendingIntent separate
            // from those of the other widgets.
            intent.setAction(ACTION_OPEN_MANUAL);
            // NEW_TASK is required when starting an activity from a widget context; CLEAR_TASK
            // discards whatever screens the app already had open.
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_CLEAR_TASK);

            // With flags 0, a PendingIntent that already matches keeps its original extras; only
            // the action distinguishes this one.
            PendingIntent pendingIntent = PendingIntent.getActivity(context, MANUAL_REQUEST_CODE, intent, 0);


            // Get the layout for the App Widget and attach an on-click listener
            // to the button
            RemoteViews views = new RemoteViews(context.getPackageName(), R.layout.widget_manual);
            views.setOnClickPendingIntent(R.id.widget_manual, pendingIntent);

            // Tell the AppWidgetManager to perform an update on the current app widget
            appWidgetManager.updateAppWidget(appWidgetId, views);
        }
    }
}
