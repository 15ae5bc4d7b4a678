/*
 * Posts a system notification for an uploaded receipt, but only when the preference for
 * unsynced-expense notifications is on. launchNotification checks that preference and posts the
 * result of createNotification. createNotification combines a PendingIntent that opens
 * MainActivity with a message built from the upload date, the expense type and the suggested
 * amount and currency. The upload ID serves as both the notification ID and the PendingIntent
 * request code, so posting for the same upload again replaces the earlier notification.
 */
package com.pelbefen.expenses.manager;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.support.v4.app.NotificationCompat;

import com.pelbefen.expenses.R;
import com.pelbefen.expenses.entity.ExpenseType;
import com.pelbefen.expenses.entity.ReceiptResponse;
import com.pelbefen.expenses.entity.URRSTransactionUploadData;
import com.pelbefen.expenses.preference.ExpensesDynamicPreference;
import com.pelbefen.expenses.preference.ExpensesPreferenceManager;
import com.pelbefen.expenses.screen.MainActivity;
import com.pelbefen.util.NotificationHelper;

import java.text.SimpleDateFormat;

public class PendingNotificationManager {


    private static final String sSIMPLE_DATE_FORMAT = "yyyy-MM-dd";

    /**
     * This is the key of the intent extra holding the upload ID.
     * It is put into the Intent which is connected with the notification.
     */
    public static final String KEY_NOTIFICATION_UPLOAD_ID = "NotificationUploadId";

    /**
     * This is the key to check if the intent is triggered by the notification.
     * It is put into the Intent which is connected with the notification.
     */
    public static final String KEY_IS_NOFITICATION_INTENT = "IsNotificationIntent";

    /**
     * When the preference is off, nothing is built or posted.
     */
    public static void launchNotification(Context context, URRSTransactionUploadData tmpUpload, ReceiptResponse expenseResponse) {
        ExpensesPreferenceManager prefManager = new ExpensesPreferenceManager(context);
        if (prefManager.getNotificationsForUnsyncedExpenses()) {
            NotificationManager mNotificationManager = (NotificationManager)
                    context.getSystemService(Context.NOTIFICATION_SERVICE);

            Notification notification = createNotification(context, tmpUpload, expenseResponse);

            mNotificationManager.notify(Integer.valueOf(tmpUpload.uploadId), notification);
        }
    }

    private static Notification createNotification(Context context, URRSTransactionUploadData uploadData, ReceiptResponse expenseResponse) {
        PendingIntent contentIntent = createPendingIntent(context, uploadData);

        String notificationMessage = createNotificationText(context, uploadData, expenseResponse);

        // The channel ID comes from NotificationHelper, which Android 8 and later require.
        // BigTextStyle shows the full message when expanded, and auto-cancel removes the
        // notification once it is tapped.
        return new NotificationCompat.Builder(context, NotificationHelper.getNotificationChannelId(context))
                .setContentTitle(ExpensesDynamicPreference.getTitle(context, 202))
                .setContentText(notificationMessage)
                .setSmallIcon(R.drawable.ic_notification_place)
                .setContentIntent(contentIntent)
                .setStyle(new NotificationCompat.BigTextStyle()
                        .bigText(notificationMessage))
                .setPriority(Notification.PRIORITY_HIGH)
                .setAutoCancel(true)
                .build();
    }

    private static PendingIntent createPendingIntent(Context context, URRSTransactionUploadData uploadData) {
        // Creates an Intent for the notification into the activity
        Intent notifyIntent = createInternalIntent(context, uploadData);

        // A distinct request code per upload keeps the PendingIntents apart, since Intent matching
        // ignores extras. With flags 0, an existing matching PendingIntent is returned unchanged,
        // keeping its original extras.
        return PendingIntent.getActivity(context, Integer.valueOf(uploadData.uploadId), notifyIntent, 0);
    }

    /**
     * MainActivity can detect the tap through the action and KEY_IS_NOFITICATION_INTENT, and read
     * the upload through KEY_NOTIFICATION_UPLOAD_ID. The flags start the activity in a fresh task.
     */
    private static Intent createInternalIntent(Context context, URRSTransactionUploadData uploadData) {
        Intent notificationIntent = new Intent(context, MainActivity.class);
        notificationIntent.setAction("com.pelbefen.expenses.NOTIFICATION_CLICKED");
        notificationIntent.putExtra(KEY_IS_NOFITICATION_INTENT, true);
        notificationIntent.putExtra(KEY_NOTIFICATION_UPLOAD_ID, uploadData.uploadId);
        notificationIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);

        return notificationIntent;
    }

    /**
     * Picks one of four stored templates, depending on whether the expense type ID is non-empty
     * and whether the amount text is non-empty. An unknown type ID gives an empty description. The
     * date is formatted as yyyy-MM-dd in the default locale and time zone.
     */
    private static String createNotificationText(Context context, URRSTransactionUploadData uploadData, ReceiptResponse expenseResponse) {
        String amountAndCurrencyText;

        String expenseDate = new SimpleDateFormat(sSIMPLE_DATE_FORMAT).format(uploadData.date);
        String notificationText;
        amountAndCurrencyText = getAmountAndCurrencyText(context, expenseResponse);

        if( uploadData.expenseTypeId != null && !uploadData.expenseTypeId.isEmpty()) {
            ExpenseType expenseType = ExpensesDynamicPreference.getExpenseType(context, uploadData.expenseTypeId);

            if (amountAndCurrencyText != null && !amountAndCurrencyText.isEmpty()) {
                notificationText = ExpensesDynamicPreference.getTitle(context, 223,
                        expenseDate, expenseType != null ? expenseType.description : "", amountAndCurrencyText);
            } else {
                notificationText = ExpensesDynamicPreference.getTitle(context, 224,
                        expenseDate, expenseType != null ? expenseType.description : "");
            }
        } else {
            if (amountAndCurrencyText != null && !amountAndCurrencyText.isEmpty()) {
                notificationText = ExpensesDynamicPreference.getTitle(context, 225,
                        expenseDate, amountAndCurrencyText);
            } else {
                notificationText = ExpensesDynamicPreference.getTitle(context, 226,
                        expenseDate);
            }
        }

        return notificationText;
    }

    /**
     * Example: currency "EUR" and amount 12.5 give "EUR 12.5". Currency only uses template 227,
     * and amount only uses template 228. Neither gives "", which makes the caller choose a
     * template without an amount. An amount of 0 counts as absent.
     */
    private static String getAmountAndCurrencyText(Context context, ReceiptResponse expenseResponse) {
        String amountAndCurrencyText = "";
        if (expenseResponse.SuggestedCurrency != null && !expenseResponse.SuggestedCurrency.isEmpty() && expenseResponse.SuggestedAmount != 0) {
            amountAndCurrencyText = expenseResponse.SuggestedCurrency + " " + String.valueOf(expenseResponse.SuggestedAmount);
        } else if (expenseResponse.SuggestedCurrency != null && !expenseResponse.SuggestedCurrency.isEmpty() ) {
            amountAndCurrencyText = ExpensesDynamicPreference.getTitle(context, 227, expenseResponse.SuggestedCurrency);
        } else if (expenseResponse.SuggestedAmount != 0) {
            amountAndCurrencyText = ExpensesDynamicPreference.getTitle(context, 228, expenseResponse.SuggestedAmount);
        }

        return amountAndCurrencyText;
    }
}
