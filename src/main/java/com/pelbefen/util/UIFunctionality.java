package com.pelbefen.util;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.res.Configuration;
import android.graphics.Point;
import android.graphics.drawable.Drawable;
import android.os.IBinder;
import android.support.v4.content.ContextCompat;
import android.support.v4.widget.TextViewCompat;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.ExpandableListAdapter;
import android.widget.ExpandableListView;
import android.widget.TextView;

import com.pelbefen.screen.dialog.BinaryChoiceDialog;
import com.pelbefen.screen.dialog.CommonUnit4Dialog;
import com.pelbefen.screen.dialog.ProgressDialog;
import com.pelbefen.screen.dialog.SingleChoiceDialog;

/**
 * Shared UI helpers: dialog factories, colours and drawables, screen size, soft keyboard, list
 * expansion, text appearance and toolbar set-up.
 * Every dialog factory returns a dialog on which create() has already been called, so it can be
 * changed through getDialog() and then shown with show().
 */
public class UIFunctionality {

    /**
     * What the toolbar shows as navigation icon.
     */
    public enum NAVIGATION_STATE {
        /** The up arrow, which goes back (or runs the given listener). */
        BACK,
        /** No navigation icon. */
        NOTHING
    }

    /**
     * Dialog with a title, a message and only an OK button, which closes it.
     */
    public static CommonUnit4Dialog createDialogWithOKButton(Context context, String title, String message) {
        SingleChoiceDialog dialog = new SingleChoiceDialog(context, title, message);
        dialog.create();
        return dialog;
    }

    /**
     * Dialog with a title, a message, an optional content view and two buttons with their default
     * captions. The negative button closes the dialog; the positive button closes it until the
     * caller sets its own listener.
     */
    public static CommonUnit4Dialog createDialogWithTwoButtons(Context context, String title, String message, View content) {
        BinaryChoiceDialog dialog = new BinaryChoiceDialog(context, title, message, content);
        // With null captions and null listeners, both buttons keep their default captions and both
        // close the dialog.
        setupButtons(dialog, null, null, null, null);
        dialog.create();
        return dialog;
    }

    /**
     * Dialog with a title, a message and two buttons. See the overload with a content view.
     */
    public static CommonUnit4Dialog createDialog(Context context, String title, String message,
                                                 String positiveText, String negativeText,
                                                 View.OnClickListener positiveListener,
                                                 View.OnClickListener negativeListener) {
        return createDialog(context, title, message, null, positiveText, negativeText, positiveListener, negativeListener);
    }

    /**
     * Dialog with a title, a message, an optional content view and two buttons. A null or empty
     * title or message is hidden. A null button text keeps the default caption, and a null
     * listener keeps the default action (closing the dialog). The listeners do not close the
     * dialog themselves.
     */
    public static CommonUnit4Dialog createDialog(Context context, String title, String message, View content,
                                                 String positiveText, String negativeText,
                                                 View.OnClickListener positiveListener,
                                                 View.OnClickListener negativeListener) {
        BinaryChoiceDialog dialog = new BinaryChoiceDialog(context, title, message, content);
        setupButtons(dialog, positiveText, negativeText, positiveListener, negativeListener);
        dialog.create();
        return dialog;
    }

    /**
     * Dialog like createDialog, with an optional icon beside the title and with colours for the
     * title, the positive button text and the negative button text.
     */
    public static CommonUnit4Dialog createDialogWithIcon(Context context, String title, String message,
                                                         String positiveText, String negativeText, Drawable icon,
                                                         int titleColor, int positiveButtonColor, int negativeButtonColor,
                                                         View.OnClickListener positiveListener,
                                                         View.OnClickListener negativeListener) {
        // Unlike createDialog, no content view is passed here.
        BinaryChoiceDialog dialog = new BinaryChoiceDialog(context, title, message);
        setupButtons(dialog, positiveText, negativeText, positiveListener, negativeListener);
        if (icon != null) {
            dialog.setTitleIcon(icon);
        }
        dialog.setTitleColor(titleColor);
        // setTextColor takes a colour value, not a resource id. Use getColor to convert a
        // resource.
        dialog.getPossitiveButton().setTextColor(positiveButtonColor);
        dialog.getNegativeButton().setTextColor(negativeButtonColor);
        dialog.create();
        return dialog;
    }

    /**
     * Dialog with a message and a progress bar. When cancelable, its button cancels it.
     */
    public static ProgressDialog createProgressDialog(Context context, String message, boolean cancelable) {
        ProgressDialog dialog = new ProgressDialog(context, message, cancelable);
        dialog.create();
        return dialog;
    }

    /**
     * Plain support AlertDialog with a title and a custom view, not yet shown.
     */
    public static AlertDialog createCustomDialog(Context context, String title, View content) {
        // Unlike the other factories, this dialog gets no buttons here.
        return new AlertDialog.Builder(context)
                .setTitle(title)
                .setView(content)
                .create();
    }

    /**
     * Dialog with a title, a scrollable message and only an OK button, which fills the screen when
     * shown.
     */
    public static CommonUnit4Dialog createFullScreenScrollableDialogWithOKButton(Context context, String title, String message) {
        // The last argument of SingleChoiceDialog selects the scrollable layout.
        SingleChoiceDialog dialog = new SingleChoiceDialog(context, title, message, null, true);
        dialog.create();
        final AlertDialog alertDialog = dialog.getDialog();
        // The size is applied once the dialog is shown, because a size set earlier can be replaced
        // while its window is set up.
        alertDialog.setOnShowListener(new DialogInterface.OnShowListener() {
            @Override
            public void onShow(DialogInterface dialogInterface) {
                Window window = alertDialog.getWindow();
                // Without a window, the dialog keeps its default size.
                if (window != null) {
                    window.setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
                }
            }
        });
        return dialog;
    }

    public static int getColor(Context context, int colorRes) {
        return ContextCompat.getColor(context, colorRes);
    }

    public static Drawable getDrawable(Context context, int drawableRes) {
        return ContextCompat.getDrawable(context, drawableRes);
    }

    /**
     * Size of the default display in pixels.
     */
    public static Point getScreenSize(Context context) {
        Point size = new Point();
        WindowManager windowManager = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
        // getSize follows the current rotation and leaves out some system decoration, so it can be
        // smaller than the physical resolution.
        windowManager.getDefaultDisplay().getSize(size);
        return size;
    }

    /**
     * True on extra-large screens (tablets of about 10 inches and up).
     */
    public static boolean isXLargeScreen(Context context) {
        // The mask keeps only the size bucket, from SMALL (1) to XLARGE (4). Other bits, such as
        // the long flag, are dropped.
        int screenSize = context.getResources().getConfiguration().screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK;
        return screenSize >= Configuration.SCREENLAYOUT_SIZE_XLARGE;
    }

    public static boolean isLandscape(Context context) {
        return context.getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE;
    }

    /**
     * Hides the soft keyboard shown for the focused view of the activity, if any.
     */
    public static void hideKeyBoard(Activity activity) {
        if (activity != null) {
            View view = activity.getCurrentFocus();
            if (view == null) {
                // Without a focused view, the decor view gives a token of the same window.
                view = activity.getWindow().getDecorView();
            }
            // Flags 0 sets neither HIDE_IMPLICIT_ONLY nor HIDE_NOT_ALWAYS, so the keyboard is
            // hidden however it was opened.
            hideKeyBoard(activity, view.getWindowToken(), 0);
        }
    }

    /**
     * Keeps the soft keyboard of the window hidden.
     */
    public static void hideKeyBoard(Window window) {
        if (window != null) {
            // This takes effect when the window gets input focus. The token overloads hide the
            // keyboard right away instead.
            window.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
        }
    }

    /**
     * Hides the soft keyboard of the window that owns windowToken.
     */
    public static void hideKeyBoard(Context context, IBinder windowToken, int flags) {
        InputMethodManager inputMethodManager = (InputMethodManager) context.getSystemService(Context.INPUT_METHOD_SERVICE);
        if (inputMethodManager != null) {
            inputMethodManager.hideSoftInputFromWindow(windowToken, flags);
        }
    }

    /**
     * Focuses the field and shows the soft keyboard for it. The request is posted, so it also
     * works for a field whose dialog is not shown yet.
     */
    public static void showSoftKeyBoard(Context context, final EditText editText) {
        final InputMethodManager inputMethodManager = (InputMethodManager) context.getSystemService(Context.INPUT_METHOD_SERVICE);
        editText.requestFocus();
        // Focus is requested now, and again in the posted run once the field is in its window.
        editText.post(new Runnable() {
            @Override
            public void run() {
                if (inputMethodManager != null) {
                    editText.requestFocus();
                    // SHOW_IMPLICIT marks the request as not made by the user. The system may
                    // ignore it, and a hide with HIDE_IMPLICIT_ONLY can close it.
                    inputMethodManager.showSoftInput(editText, InputMethodManager.SHOW_IMPLICIT);
                }
            }
        });
    }

    /**
     * Expands every group of the list. Does nothing if the adapter or the list is null.
     */
    public static void expandAllItems(ExpandableListAdapter adapter, ExpandableListView listView) {
        if (adapter != null && listView != null) {
            // The groups from 0 to getGroupCount() - 1 are expanded. An adapter with no groups
            // expands nothing.
            for (int i = 0; i < adapter.getGroupCount(); i++) {
                listView.expandGroup(i);
            }
        }
    }

    public static void updateTextAppearance(TextView textView, int styleRes) {
        // TextViewCompat picks the right form of setTextAppearance for the API level.
        TextViewCompat.setTextAppearance(textView, styleRes);
    }

    /**
     * Sets the navigation icon of the activity's toolbar: BACK shows the up arrow, which runs
     * listener when given (otherwise the home item goes back through the activity); NOTHING (or
     * null) shows no icon.
     */
    public static void setCustomToolbar(AppCompatActivity activity, NAVIGATION_STATE state, Toolbar toolbar,
                                        View.OnClickListener listener) {
        ActionBar actionBar = activity.getSupportActionBar();
        // A null state takes the else branch, the same as NOTHING.
        if (state == NAVIGATION_STATE.BACK) {
            if (actionBar != null) {
                actionBar.setDisplayHomeAsUpEnabled(true);
                actionBar.setHomeButtonEnabled(true);
            }
            if (toolbar != null && listener != null) {
                // With a null listener, a listener set earlier on the toolbar stays in place.
                toolbar.setNavigationOnClickListener(listener);
            }
        } else {
            if (actionBar != null) {
                actionBar.setDisplayHomeAsUpEnabled(false);
                actionBar.setHomeButtonEnabled(false);
            }
            if (toolbar != null) {
                // This clears an icon that the action bar may have put on the same toolbar.
                toolbar.setNavigationIcon(null);
            }
        }
    }

    /**
     * Applies the button captions and listeners. A null caption keeps the default one; a null
     * listener makes the button close the dialog.
     */
    private static void setupButtons(final CommonUnit4Dialog dialog, String positiveText, String negativeText,
                                     View.OnClickListener positiveListener, View.OnClickListener negativeListener) {
        View.OnClickListener cancelListener = new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                dialog.cancel();
            }
        };
        if (positiveText != null) {
            // Captions are upper-cased with the default locale.
            dialog.getPossitiveButton().setText(positiveText.toUpperCase());
        }
        if (negativeText != null) {
            dialog.getNegativeButton().setText(negativeText.toUpperCase());
        }
        // The given listeners replace the default ones and do not close the dialog themselves.
        dialog.getPossitiveButton().setOnClickListener(positiveListener != null ? positiveListener : cancelListener);
        dialog.getNegativeButton().setOnClickListener(negativeListener != null ? negativeListener : cancelListener);
    }
}
