package com.pelbefen.util;

import android.annotation.TargetApi;
import android.app.Activity;
import android.app.SearchManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.location.LocationManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Build;
import android.os.PowerManager;
import android.provider.MediaStore;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v7.widget.SearchView;
import android.view.MenuItem;
import android.widget.EditText;
import android.widget.TextView;

import com.pelbefen.R;
import com.pelbefen.preference.CommonPreferenceManager;
import com.pelbefen.preference.DynamicPreference;

import java.text.DecimalFormat;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Locale;

/**Provides generic functionality.*/
public class GeneralFunctionality {
    /**Holds the log tag of this class.*/
    private static final String sLOG_TAG = "GeneralFunctionality";
    /**Holds code for child process launched*/
    public static final int CHILD_PROCESS_ID = 1313;
    /** Hold request code to open camera intent **/
    public final static int REQUEST_CODE_CAPTURE_IMAGE_ACTIVITY = 1;
    /** Hold request code to open gallery intent **/
    public final static int REQUEST_CODE_GALLERY_ACTIVITY = 2;
    /** Hold request code to open file intent **/
    public final static int REQUEST_CODE_FILE_ACTIVITY = 3;
    public static final String DATE_TIME_FORMAT = "yyyy-MM-dd'T'HH:mm:ss";
    /**Hold type value to open image*/
    private static final String sTYPE_IMAGE = "image/*";
    /**Hold type value to open pdf*/
    private static final String sTYPE_PDF = "application/pdf";
    /**
     * SimpleDateFormat is not thread-safe, so these shared static formatters must not be used from
     * more than one thread at once. Locale.US keeps the digits and the day and month names
     * independent of the device locale.
     */
    public static final SimpleDateFormat DATE_TIME_FORMATTER =
            new SimpleDateFormat(DATE_TIME_FORMAT, Locale.US);
    /**
     * The time part is written as a literal, so every formatted date shows midnight whatever the
     * time in the Date.
     */
    public static final SimpleDateFormat DATE_FORMATTER =
            new SimpleDateFormat("yyyy-MM-dd'T'00:00:00", Locale.US);
    public static final DecimalFormat DECIMAL_FORMATTER =
            new DecimalFormat("0.00");
    public static final SimpleDateFormat ISO_DATE_TIME_FORMATTER =
            new SimpleDateFormat("EEE MMM d HH:mm:ss Z yyyy", Locale.US);

    /**
     * Requests the user to provide his/her passCode only if necessary.
     * @param activity         Activity that is requesting to manage the passCode.
     * @param appPreferenceIntent Intent for setting a new passCode.
     */
    public static void managePassCode(Activity activity, Intent appPreferenceIntent) {
        if (GeneralFunctionality.passCodeMustBeRequested(activity)) {
            GeneralFunctionality.requestPassCode(activity, appPreferenceIntent);
        }
    }

    /**
     * Requests the user to provide his/her passCode.
     * @param activity         Activity that is requesting to manage the passCode.
     * @param appPreferenceIntent Intent for setting a new passCode.
     */
    public static void requestPassCode(Activity activity, Intent appPreferenceIntent) {
        // The extra tells the launched screen that it was opened to check the code, not to set a
        // new one. The result comes back with CHILD_PROCESS_ID.
        appPreferenceIntent.putExtra("isLaunchedWhenStartingApp", true);
        activity.startActivityForResult(appPreferenceIntent, CHILD_PROCESS_ID);
    }

    /**
     * Determines whether the passcode must be requested.
     * @param context Any context to search preference.
     * @return        True or false.
     */
    public static boolean passCodeMustBeRequested(Context context) {
        // A stored pause time of 0 is treated as never paused. Otherwise the code is requested
        // once at least 120 seconds, or 120000 ms, have passed since the pause.
        return DynamicPreference.getTimeWhenAppPaused(context) != 0L && isPassCodeEnabled(context)
                && System.currentTimeMillis() - DynamicPreference.getTimeWhenAppPaused(context) >= 120 * 1000L;
    }

    /**
     * This method verifies whether PassCode is enabled.
     * @param context Any context to access data in the preference.
     * @return True or False.
     */
    public static boolean isPassCodeEnabled(Context context) {
        String savedPassCode = new CommonPreferenceManager(context).getPassCode();
        // A null or empty stored code both count as disabled.
        return (savedPassCode != null && savedPassCode.length() > 0);
    }

    /**
     * Delete the passcode from the application.
     *
     * @param context any context to get storage information.
     */
    public static void clearPassCode(Context context) {
        if (isPassCodeEnabled(context)) {
            new CommonPreferenceManager(context).clearPassCode();
        }
    }

    /**
     * Returns the version of the application.
     * @param context Any context to access resources.
     * @return        String with the version of the app.
     */
    public static String getAppVersion(Context context) {
        String result = "";
        try {
            PackageInfo packageInfo = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
            // If the package lookup fails, an empty string is returned rather than null.
            result = packageInfo.versionName;
        } catch (PackageManager.NameNotFoundException e) {
            CommonLog.error(sLOG_TAG, "Error when getting app version: " + e.toString());
        }
        return result;
    }

    /**
     * Create intent to open an image file in an specific app.
     * @param uri file Uri.
     * @return intent to open image.
     */
    public static Intent createIntentForOpeningAnImage(Uri uri) {
        Intent result = new Intent();
        result.setAction(Intent.ACTION_VIEW);
        result.setDataAndType(uri, sTYPE_IMAGE);
        result.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        return result;
    }

    /**
     * Create intent to open a pdf file in an specific app.
     * @param uri file Uri.
     * @return intent to open pdf.
     */
    public static Intent createIntentForOpeningAPdf(Uri uri) {
        Intent result = new Intent();
        result.setAction(Intent.ACTION_VIEW);
        result.setDataAndType(uri, sTYPE_PDF);
        result.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        return result;
    }

    /**
     * Create intent to open a file in an specific app.
     * @param uri file Uri.
     * @param mime file mime.
     * @return intent to open the file.
     */
    public static Intent createIntentForOpeningAFile(Uri uri, String mime) {
        Intent result = new Intent();
        result.setAction(Intent.ACTION_VIEW);
        result.setDataAndType(uri, mime);
        result.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        return result;
    }

    /**
     * Create intent to open camera for picking an image.
     * @param fileUri file Uri.
     * @return intent to camera.
     */
    public static Intent createIntentForLaunchingTheCamera(Uri fileUri) {
        Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
        intent.putExtra(MediaStore.EXTRA_OUTPUT, fileUri);
        // The read grant applies to the output Uri passed as an extra.
        intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        return intent;
    }

    /**
     * Create intent to open gallery to get an image.
     * @return intent to gallery.
     */
    public static Intent createIntentForGettingAnImageFromGallery() {
        Intent result = new Intent(Intent.ACTION_PICK, MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
        result.setType(sTYPE_IMAGE);
        return result;
    }

    /**
     * Create intent to open file chooser to get a pdf.
     * @return intent to file chooser.
     */
    public static Intent createIntentForLaunchingTheFileChooser() {
        Intent result = new Intent(Intent.ACTION_OPEN_DOCUMENT);
        result.addCategory(Intent.CATEGORY_OPENABLE);
        result.setType(sTYPE_PDF);
        return result;
    }

    /**
     * Verify permission and launch gallery for getting an image
     * @param fragment current context
     */
    public static void requestPermissionAndLaunchGallery(Fragment fragment, int permissionCode) {
        FragmentActivity activity = fragment != null ? fragment.getActivity() : null;
        // The gallery is launched only when the permission helper returns true. Exceptions during
        // launch are swallowed, so the caller gets no signal.
        if (activity != null && PermissionHelper.requestStoragePermission(activity, permissionCode)) {
            try {
                launchGalleryForGettingAnImage(fragment);
            } catch (Exception e) {
            }
        }
    }

    /**
     * Launch gallery for getting an image if intent can be resolved
     * @param fragment current context
     * @return true when the intent is launched, false otherwise
     */
    public static boolean launchGalleryForGettingAnImage(Fragment fragment) {
        Intent intent = createIntentForGettingAnImageFromGallery();
        return launchIntent(fragment, intent, REQUEST_CODE_GALLERY_ACTIVITY);
    }

    /**
     * Verify permission and launch camera for getting an image
     * @param fragment current context
     * @return fileUri to save pic taken, or null
     */
    public static Uri requestPermissionAndLaunchCamera(Fragment fragment, int permissionCode, String authority) {
        FragmentActivity activity = fragment != null ? fragment.getActivity() : null;
        Uri result = null;
        boolean isException = false;
        // Returns null when the activity is missing, permission is not yet granted, no camera app
        // resolves, or building the Uri throws. The caller must keep the returned Uri to read the
        // photo in onActivityResult.
        if (activity != null && PermissionHelper.requestCameraPermission(activity, permissionCode)) {
            try {
                result = launchCameraForGettingAnImage(fragment, FileFunctionality.getCacheFileUriForCamera(fragment.getActivity(), authority));
            } catch (Exception e) {
                isException = true;
            }
        }
        return isException ? null : result;
    }

    /**
     * Launch camera for getting an image if intent can be resolved
     * @param fragment current context
     * @return fileUri to save pic taken
     */
    private static Uri launchCameraForGettingAnImage(Fragment fragment, Uri fileUri) {
        Intent intent = createIntentForLaunchingTheCamera(fileUri);
        return launchIntent(fragment, intent, REQUEST_CODE_CAPTURE_IMAGE_ACTIVITY) ? fileUri : null;
    }

    /**
     * Verify permission and launch the file chooser for getting a pdf file
     * @param fragment current context
     */
    public static void requestPermissionAndLaunchFileChooser(Fragment fragment, int permissionCode) {
        FragmentActivity activity = fragment != null ? fragment.getActivity() : null;
        if (activity != null && PermissionHelper.requestStoragePermission(activity, permissionCode)) {
            try {
                launchFileChooserForGettingAPdf(fragment);
            } catch (Exception e) {
            }
        }
    }

    /**
     * Launch file chooser for getting a pdf file
     * @param fragment current context
     */
    public static void launchFileChooserForGettingAPdf(Fragment fragment) {
        Intent intent = GeneralFunctionality.createIntentForLaunchingTheFileChooser();
        GeneralFunctionality.launchIntent(fragment, intent, REQUEST_CODE_FILE_ACTIVITY);
    }

    /**
     * Verify this app can resolve the intent and if it is true starts
     * an activity for the intent
     * @param fragment current context
     * @param intent to launch later
     * @param requestCode to call a specific intent
     * @return this app can resolve the intent returns true
     * false otherwise
     */
    private static boolean launchIntent(Fragment fragment, Intent intent, int requestCode) {
        // Nothing is started when no app can handle the intent, which avoids
        // ActivityNotFoundException. The fragment must be attached, or getActivity() returns null
        // and this throws.
        boolean result = intent.resolveActivity(fragment.getActivity().getPackageManager()) != null;
        if (result)
            fragment.startActivityForResult(intent, requestCode);
        return result;
    }

    /**
     * Verify if any network is available
     * @param context any context to access connectivity
     * @return true if any network is available, or false otherwise
     */
    public static boolean isNetworkAvailable(Context context) {
        try {
            ConnectivityManager connectivityManager
                    = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
            // getActiveNetworkInfo returns null when there is no connection at all, so that case
            // counts as unavailable.
            NetworkInfo activeNetworkInfo = connectivityManager.getActiveNetworkInfo();
            return activeNetworkInfo != null && activeNetworkInfo.isConnected();
        } catch (Exception e) {
            return false;
        }
    }

    /**
     * Verify if the device had GPS enabled
     * @param context any context to access gps
     * @return true if gps is available, or false otherwise
     */
    public static boolean isGPSEnabled(Context context) {
        try {
            final LocationManager manager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
            return manager.isProviderEnabled(LocationManager.GPS_PROVIDER);
        } catch (Exception e) {
            return false;
        }
    }

    /**
     * Verify if the battery saving mode is enabled
     * @param context any context to access power
     * @return true if the device has the battery saving mode enabled, or false otherwise
     */
    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    public static boolean isBatterySavingMode(Context context) {
        try {
            PowerManager powerManager = (PowerManager) context.getSystemService(Context.POWER_SERVICE);
            // isPowerSaveMode exists only from API 21, which is what the TargetApi annotation
            // refers to. On older devices the call throws and the catch returns false.
            return powerManager.isPowerSaveMode();
        } catch (Exception e) {
            return false;
        }
    }

    /**
     * Verify if the device had camera
     * @param context any context to check features
     * @return true if the device has camera, or false otherwise
     */
    public static boolean hasCamera(Context context) {
        boolean result = false;
        if (context != null) {
            PackageManager packageManager = context.getPackageManager();
            // Either a back or a front camera is enough for this to return true.
            result = packageManager != null &&
                    (packageManager.hasSystemFeature(PackageManager.FEATURE_CAMERA)
                    || packageManager.hasSystemFeature(PackageManager.FEATURE_CAMERA_FRONT));
        }
        return result;
    }

    /**
     * Verify if the orientation is landscape
     * @param context any context to check configuration
     * @return true if the orientation is landscape
     */
    public static boolean isOrientationLandscape(Context context) {
        boolean result = false;
        try {
            result = context.getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE;
        } catch (Exception e) {
            CommonLog.error(sLOG_TAG, e.toString());
        }
        return result;
    }

    /**
     * Two nulls count as equal, and one null against a non-null value counts as not equal. The
     * comparison is case-sensitive.
     */
    public static boolean compareStrings(String string1, String string2) {
        return (string1 == null && string2 == null) ||
                (string1 != null && string2 != null && string1.compareTo(string2) == 0);
    }

    public static boolean compareDates(Date date1, Date date2) {
        return (date1 == null && date2 == null) ||
                (date1 != null && date2 != null && date1.equals(date2));
    }

    public static boolean compareLists(List<?> list1, List<?> list2) {
        // Here result means "different". Any null or a size mismatch marks the lists as different
        // before elements are compared.
        boolean result = list1 == null || list2 == null || list1.size() != list2.size();
        if (!result) {
            for (int i = 0; i < list1.size(); i++) {
                // A null element in list1 throws NullPointerException here.
                if (!list1.get(i).equals(list2.get(i))) {
                    result = true;
                    break;
                }
            }
        }
        // two null lists are considered equal
        return (list1 == null && list2 == null) || !result;
    }

    public static Date getCurrentDate() {
        return Calendar.getInstance().getTime();
    }

    public static void customizeSearch(Activity activity, MenuItem searchItem,
                                       SearchView.OnQueryTextListener queryTextListener,
                                       TextView.OnEditorActionListener actionListener) {
        SearchManager searchManager = (SearchManager) activity.getSystemService(Context.SEARCH_SERVICE);
        SearchView searchView = (SearchView) searchItem.getActionView();
        if (searchManager != null && searchView != null) {
            searchView.setSearchableInfo(searchManager.getSearchableInfo(activity.getComponentName()));
            // Integer.MAX_VALUE lets the expanded search view fill the toolbar instead of its
            // default width.
            searchView.setMaxWidth(Integer.MAX_VALUE);
            searchView.setOnQueryTextListener(queryTextListener);

            if (actionListener != null) {
                try {
                    // The text field is looked up through the support library's internal id. If
                    // the cast or lookup fails, the failure is ignored and the search works
                    // without the hint and editor listener.
                    EditText editText = (EditText) searchView.findViewById(R.id.search_src_text);
                    if (editText != null) {
                        // The hint comes from dynamic title entry 148, with "..." appended.
                        editText.setHint(DynamicPreference.getTitle(activity, 148).concat("..."));
                        editText.setOnEditorActionListener(actionListener);
                    }
                } catch (Exception e) {
                }
            }
        }
    }

    public static void customizeSearch(Activity activity, MenuItem searchItem,
                                       SearchView.OnQueryTextListener queryTextListener) {
        customizeSearch(activity, searchItem, queryTextListener, null);
    }
}
