package com.pelbefen.util;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.Context;
import android.os.Build;
import android.support.annotation.ColorRes;
import android.support.annotation.NonNull;
import android.support.annotation.StyleRes;
import android.support.design.widget.Snackbar;
import android.support.v4.content.ContextCompat;
import android.view.View;
import android.widget.TextView;

import com.pelbefen.R;

/**
 *  Helper class for notifications.
 */
public class NotificationHelper {
    /*===========================================================================*\
        PRIVATE CONSTANTS
    \*===========================================================================*/
    private static final int sMAX_LENGTH_FOR_SHORT_TIME = 20;
    private static final String sNOTIFICATION_CHANNEL_ID = "com.pelbefen.expenses.notifications";
    private static final int sSNACK_BAR_DIMEN_PADDING_LEFT = R.dimen.snackbar_text_padding_left;
    private static final int sSNACK_BAR_DIMEN_PADDING_RIGHT = R.dimen.snackbar_text_padding_right;
    private static final int sSNACK_BAR_DIMEN_PADDING_TOP = R.dimen.snackbar_text_padding_top;
    private static final int sSNACK_BAR_DIMEN_PADDING_BOTTOM = R.dimen.snackbar_text_padding_bottom;
    @StyleRes
    private static final int sSNACK_BAR_FONT = R.style.Unit4Body1_White;
    @StyleRes
    private static final int sSNACK_BAR_BUTTON_FONT = R.style.Unit4Button_White;
    @ColorRes
    private static final int sSNACK_BAR_BUTTON_FONT_COLOR = R.color.white;

    /*===========================================================================*\
        PUBLIC ENUMS
    \*===========================================================================*/
    public enum SnackBarColor {
        POSITIVE(R.color.green),
        NEUTRAL(R.color.blue),
        NEGATIVE(R.color.red);

        private int mColor;
        SnackBarColor(int color) {
            mColor = color;
        }

        public int getColor(Context context) {
            return UIFunctionality.getColor(context, mColor);
        }
    }

    /*===========================================================================*\
        PUBLIC METHODS
    \*===========================================================================*/

    /**
     * Creates a SnackBar.
     * The SnackBar will be shown for a short or longer time based on the number of characters in
     * message text to display. No button will be shown on the SnackBar
     *
     * @param view    Reference to the view from which the SnackBar should be created.
     * @param message Message text to show on the SnackBar.
     * @param showRegardlessOfLength    If true, the SnackBar will be shown indefinitely regardless
     *                                  of the number of characters.
     *
     * @return Reference to the SnackBar that was created.
     */
    public static Snackbar createSnackBar(@NonNull View view, @NonNull String message,
                                          boolean showRegardlessOfLength, SnackBarColor color) {
        // Trimming first keeps surrounding whitespace out of the length used for the duration.
        message = message.trim();
        Snackbar snackbar = Snackbar.make(view, message,
                showRegardlessOfLength ? Snackbar.LENGTH_INDEFINITE : calculateDuration(message));

        View snackView = snackbar.getView();
        // The background color is resolved through the view's context each time a SnackBar is
        // created.
        snackView.setBackgroundColor(color.getColor(view.getContext()));
        snackView.setPadding((int) view.getResources().getDimension(sSNACK_BAR_DIMEN_PADDING_LEFT),
                (int) view.getResources().getDimension(sSNACK_BAR_DIMEN_PADDING_TOP),
                (int) view.getResources().getDimension(sSNACK_BAR_DIMEN_PADDING_RIGHT),
                (int) view.getResources().getDimension(sSNACK_BAR_DIMEN_PADDING_BOTTOM));

        // Update main text to match style of the app.
        TextView snackTextView = (TextView) snackView.findViewById(R.id.snackbar_text);
        // Up to six lines are allowed, so long messages are not cut off at the default line limit.
        snackTextView.setMaxLines(6);
        UIFunctionality.updateTextAppearance(snackTextView, sSNACK_BAR_FONT);

        return snackbar;
    }

    /**
     * Creates a SnackBar.
     * The SnackBar will be shown for a short or longer time based on the number of characters in
     * message text to display. The SnackBar will also show a button with the specified text.
     *
     * @param view              Reference to the view from which the SnackBar should be created.
     * @param message           Message text to show on the SnackBar.
     * @param showForLongerTime If true, the SnackBar will be shown indefinitely.
     * @param buttonText        The text to display on the button.
     * @param listener          The OnClickListener for the button.
     *
     * @return Reference to the SnackBar that was created.
     */
    public static Snackbar createSnackBar(@NonNull View view, @NonNull String message,
                                          boolean showForLongerTime, SnackBarColor color,
                                          @NonNull String buttonText,
                                          @NonNull View.OnClickListener listener) {
        // Passing showForLongerTime as true makes this SnackBar indefinite rather than just
        // longer.
        Snackbar snackbar = createSnackBar(view, message, showForLongerTime, color);
        snackbar.setAction(buttonText, listener);

        TextView snackBarActionTextView =
                (TextView) snackbar.getView().findViewById(R.id.snackbar_action);
        UIFunctionality.updateTextAppearance(snackBarActionTextView, sSNACK_BAR_BUTTON_FONT);
        snackbar.setActionTextColor(
                ContextCompat.getColor(view.getContext(), sSNACK_BAR_BUTTON_FONT_COLOR));
        return snackbar;
    }

    /**
     * The channel of the app's status bar notifications (reminders, receipts to confirm, converted
     * amounts), created when missing: from Android 8 a notification without a channel is not shown.
     *
     * @return The channel id to build the notification with.
     */
    public static String getNotificationChannelId(Context context) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationManager manager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
            if (manager != null) {
                manager.createNotificationChannel(new NotificationChannel(sNOTIFICATION_CHANNEL_ID,
                        context.getString(R.string.app_name), NotificationManager.IMPORTANCE_DEFAULT));
            }
        }
        return sNOTIFICATION_CHANNEL_ID;
    }

    /*===========================================================================*\
        PROTECTED METHODS
    \*===========================================================================*/
    protected static int calculateDuration(String snackText) {
        // Messages longer than 20 characters get LENGTH_LONG. A null text gets LENGTH_SHORT.
        if(snackText != null && snackText.length() > sMAX_LENGTH_FOR_SHORT_TIME) {
            return Snackbar.LENGTH_LONG;
        }
        return Snackbar.LENGTH_SHORT;
    }
}
