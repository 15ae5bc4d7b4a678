package com.pelbefen.expenses.receiver;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.support.v4.app.NotificationCompat;

import com.pelbefen.expenses.R;
import com.pelbefen.expenses.preference.ExpensesDynamicPreference;
import com.pelbefen.expenses.screen.ExpensesLogoActivity;
import com.pelbefen.expenses.util.ExpensesGeneralFunctionality;
import com.pelbefen.util.NotificationHelper;

/**
 * Broadcast receiver that shows a reminder notification when there are items pending to sync.
 */
public class ReminderReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        // Nothing is shown when the count is zero or negative, so a reminder never says there is
        // nothing to sync.
        int unitsToSync = ExpensesGeneralFunctionality.getNumItemsToSync(context);
        if (unitsToSync > 0) {
            showNotification(context, unitsToSync);
        }
    }

    /**
     * Show a notification in the notification bar with the number of items pending to sync.
     *
     * @param context The application's context.
     * @param unitsToSync The number of items pending to sync.
     */
    private void showNotification(Context context, int unitsToSync) {
        Intent intent = new Intent(context, ExpensesLogoActivity.class);
        // Request code 0 and no flags, so every reminder reuses the same PendingIntent to open the
        // logo screen.
        PendingIntent pendingIntent = PendingIntent.getActivity(context, 0, intent, 0);

        Notification n  = new NotificationCompat.Builder(context, NotificationHelper.getNotificationChannelId(context))
                .setContentTitle(ExpensesDynamicPreference.getTitle(context, 202))
                .setContentText(ExpensesDynamicPreference.getTitle(context, 206, unitsToSync))
                .setSmallIcon(R.drawable.ic_notification_place)
                .setContentIntent(pendingIntent)
                .setAutoCancel(true)
                .build();

        NotificationManager notificationManager =
                (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);

        if (notificationManager != null) {
            // Fixed id 0, so a new reminder replaces the earlier one instead of stacking.
            notificationManager.notify(0, n);
        }
    }

}
