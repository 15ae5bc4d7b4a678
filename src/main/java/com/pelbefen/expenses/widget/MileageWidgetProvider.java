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
 * Home-screen widget whose tap opens MainActivity with ACTION_OPEN_MILEAGE, leading to the mileage
 * screen.
 */
public class MileageWidgetProvider extends AppWidgetProvider {

    /**
     * MainActivity matches on this exact string, so both places must change together.
     */
    public static final String ACTION_OPEN_MILEAGE = "OPEN_MILEAGE";
    private static final int MILEAGE_REQUEST_CODE = 1001;

    @Override
    public void onUpdate(Context context, AppWidgetManager appWidgetManager, int[] appWidgetIds) {
        // Perform this loop procedure for each App Widget that belongs to this provider
        for (int appWidgetId : appWidgetIds) {
            // Intent that opens the mileage screen when the widget is clicked
            Intent intent = new Intent(context, MainActivity.class);
            // The action makes this PendingIntent distinct, since intents that differ only in
            // extras would collapse into one.
            intent.setAction(ACTION_OPEN_MILEAGE);
            // These flags start a fresh task from the widget, clearing any activities left over
            // from an earlier session.
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_CLEAR_TASK);


            // With flags 0, any matching existing PendingIntent is returned unchanged.
            PendingIntent pendingIntent = PendingIntent.getActivity(context, MILEAGE_REQUEST_CODE, intent, 0);


            // Get the layout for the App Widget and attach an on-click listener
            // to the button
            RemoteViews views = new RemoteViews(context.getPackageName(), R.layout.widget_mileage);
            views.setOnClickPendingIntent(R.id.widget_mileage, pendingIntent);

            // Tell the AppWidgetManager to perform an update on the current app widget
            appWidgetManager.updateAppWidget(appWidgetId, views);
        }
    }
}
