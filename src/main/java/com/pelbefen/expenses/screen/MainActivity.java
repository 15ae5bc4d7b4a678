/*
 * Runs the app's main screen: the expenses and claims pager is the first back stack entry, and
 * every screen opened later goes into the same full-screen container above it. Fragments talk to
 * the activity through its interfaces; picked values go to the details or cost categories screen
 * found by tag, and list changes go to the expenses page inside the pager. onCreate registers the
 * receivers, binds the sync and receipt services, starts the two timers that call syncExpenses and
 * sendToURRS from their own threads, and onDestroy undoes each of these. Broadcasts from services
 * and managers are routed by onBroadcastReceived to the list, map, claims and authentication
 * handlers. Shared state includes the map route and track, the id being synced, SynchronizeTimer's
 * static editing id and MainApplication.canUseFileSystem.
 */
package com.pelbefen.expenses.screen;

import android.content.ActivityNotFoundException;
import android.content.BroadcastReceiver;
import android.content.ClipData;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.net.Uri;
import android.os.Bundle;
import android.os.IBinder;
import android.os.Message;
import android.os.Messenger;
import android.os.RemoteException;
import android.support.design.widget.CoordinatorLayout;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.view.ViewPager;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.Window;
import android.widget.TextView;

import com.pelbefen.account.AccountAuthenticator;
import com.pelbefen.entity.AppSetup;
import com.pelbefen.expenses.BuildConfig;
import com.pelbefen.expenses.R;
import com.pelbefen.expenses.asynctask.ExpensesAboutAsyncTask;
import com.pelbefen.expenses.asynctask.GetGoogleDirectionsAsyncTask;
import com.pelbefen.expenses.asynctask.SaveReceiptFromFileSystemAsyncTask;
import com.pelbefen.expenses.asynctask.SaveReceiptFromGalleryAsyncTask;
import com.pelbefen.expenses.asynctask.UseReceiptRecognitionAsyncTask;
import com.pelbefen.expenses.entity.Currency;
import com.pelbefen.expenses.entity.Environment;
import com.pelbefen.expenses.entity.ExpenseType;
import com.pelbefen.expenses.entity.ExternalTransactionData;
import com.pelbefen.expenses.entity.GPSTrack;
import com.pelbefen.expenses.entity.GPSTrackPoint;
import com.pelbefen.expenses.entity.GoogleRoute;
import com.pelbefen.expenses.entity.InfoDialog;
import com.pelbefen.expenses.entity.TravelData;
import com.pelbefen.expenses.entity.travel.AttributeValue;
import com.pelbefen.expenses.interfaces.IAccountingUpdater;
import com.pelbefen.expenses.interfaces.IAppSetup;
import com.pelbefen.expenses.interfaces.ICurrency;
import com.pelbefen.expenses.interfaces.IDescription;
import com.pelbefen.expenses.interfaces.IExpenseTypes;
import com.pelbefen.expenses.interfaces.IFilePicker;
import com.pelbefen.expenses.interfaces.IFragmentFloatingButton;
import com.pelbefen.expenses.interfaces.ILinkExpenseToTravel;
import com.pelbefen.expenses.interfaces.IMap;
import com.pelbefen.expenses.interfaces.INotifyChangesExpenses;
import com.pelbefen.expenses.interfaces.ISync;
import com.pelbefen.expenses.interfaces.ITravelSubmitted;
import com.pelbefen.expenses.interfaces.IUserConsent;
import com.pelbefen.expenses.interfaces.IVat;
import com.pelbefen.expenses.manager.GetDataManager;
import com.pelbefen.expenses.manager.PendingNotificationManager;
import com.pelbefen.expenses.manager.URRSReceipt;
import com.pelbefen.expenses.preference.ExpensesAccountSetup;
import com.pelbefen.expenses.preference.ExpensesDynamicPreference;
import com.pelbefen.expenses.preference.ExpensesPreferenceManager;
import com.pelbefen.expenses.preference.screen.ExpensesAccountSetupActivity;
import com.pelbefen.expenses.preference.screen.ExpensesPasslockInputActivity;
import com.pelbefen.expenses.preference.screen.ExpensesPhonePreferenceActivity;
import com.pelbefen.expenses.preference.screen.ExpensesTabletPreferenceActivity;
import com.pelbefen.expenses.service.LocationService;
import com.pelbefen.expenses.service.SyncService;
import com.pelbefen.expenses.service.SynchronizeTimer;
import com.pelbefen.expenses.service.URRSService;
import com.pelbefen.expenses.service.URRSServiceIncomingHandler;
import com.pelbefen.expenses.service.URRSTimer;
import com.pelbefen.expenses.storage.ExternalTransactionsStorage;
import com.pelbefen.expenses.util.ExpensesFileFunctionality;
import com.pelbefen.expenses.util.ExpensesGeneralFunctionality;
import com.pelbefen.expenses.webservice.ExpensesWebservice;
import com.pelbefen.expenses.widget.CameraWidgetProvider;
import com.pelbefen.expenses.widget.ManualWidgetProvider;
import com.pelbefen.expenses.widget.MileageWidgetProvider;
import com.pelbefen.interfaces.IError;
import com.pelbefen.interfaces.IFloatingActionButton;
import com.pelbefen.interfaces.IMenu;
import com.pelbefen.preference.DynamicPreference;
import com.pelbefen.preference.IDSAuthenticationManager;
import com.pelbefen.screen.FragmentActivityBase;
import com.pelbefen.screen.dialog.CommonUnit4Dialog;
import com.pelbefen.security.SSLUtilities;
import com.pelbefen.util.CommonLog;
import com.pelbefen.util.GeneralFunctionality;
import com.pelbefen.util.NotificationHelper;
import com.pelbefen.util.PermissionHelper;
import com.pelbefen.util.UIFunctionality;
import com.pelbefen.view.fab.FloatingActionButton;
import com.pelbefen.view.fab.FloatingActionsMenu;
import com.pelbefen.webservice.WebserviceTransport;

import java.util.ArrayList;
import java.util.List;

/**
 * Main screen of the app. It hosts the expenses and claims pager and every screen opened from it
 * (one full-screen container with a back stack), the floating action button or menu of the shown
 * screen, the startup data load (About, then GetDataManager), the sync and receipt recognition
 * timers with their bound services, and the receivers of the app's broadcasts, which it hands on
 * to the fragment that shows the data.
 */
public class MainActivity extends FragmentActivityBase implements IMenu, IError, IFloatingActionButton,
        IAppSetup, ICurrency, IDescription, IExpenseTypes, IVat, IMap, ISync, INotifyChangesExpenses,
        ITravelSubmitted, IAccountingUpdater, ILinkExpenseToTravel, IUserConsent {

    /**
     * Tags passed when screens are added and used again as lookup keys in getFragmentByTag; a
     * screen is found only if it was added under the matching string, so TAG_VIEW_PAGER must match
     * what onCreate and onNewIntent pass for the pager.
     */
    private static final String TAG_VIEW_PAGER = "ExpensesViewPagerFragment";
    private static final String TAG_EXPENSE_DETAILS = "ExpenseDetailsFragment";
    private static final String TAG_EXPENSE_TYPES = "ExpenseTypesFragment";
    private static final String TAG_MAP = "ExpensesMapFragment";
    private static final String TAG_COST_CATEGORIES = "CostCategoriesFragment";

    /**
     * Actions handled in onBroadcastReceived. Each one must also be added to the filter in
     * registerReceivers or it is never delivered; ACTION_NOTIFICATION_CLICKED is the exception, as
     * it is read from the launch intent in getArgumentsFromIntent.
     */
    private static final String ACTION_NOTIFICATION_CLICKED = "com.pelbefen.expenses.NOTIFICATION_CLICKED";
    private static final String ACTION_UPDATE_EXPENSE_LIST = "com.pelbefen.expenses.UPDATE_EXPENSE_LIST";
    private static final String ACTION_RESET_EXPENSE_LIST = "com.pelbefen.expenses.RESET_EXPENSE_LIST";
    private static final String ACTION_UPDATE_EXPENSE_TYPES = "com.pelbefen.expenses.UPDATE_EXPENSE_TYPES";
    private static final String ACTION_ENVIRONMENT_UPDATED = "com.pelbefen.expenses.ACTION_ENVIRONMENT_UPDATED";
    private static final String ACTION_ADDED_TRANSACTION_TO_CLAIM = "com.pelbefen.expenses.ACTION_ADDED_TRANSACTION_TO_CLAIM";
    private static final String ACTION_RESET_MAP = "com.pelbefen.expenses.RESET_MAP";
    private static final String ACTION_ON_UPDATE_MAP_TRACK = "com.pelbefen.expenses.ON_UPDATE_MAP_TRACK";
    private static final String ACTION_START_DATA_PROCESS = "com.pelbefen.START_DATA_PROCESS";
    private static final String ACTION_OPEN_LOGIN = "com.pelbefen.OPEN_LOGIN";
    private static final String ACTION_RENEW_AUTHENTICATION = "com.pelbefen.RENEW_AUTHENTICATION";
    private static final String ACTION_DISPLAY_ERROR_MESSAGE = "com.pelbefen.DISPLAY_ERROR_MESSAGE";
    private static final String ACTION_UPDATE_TITLES = "com.pelbefen.UPDATE_TITLES";
    private static final String ACTION_UPDATE_APP_SETUP = "com.pelbefen.UPDATE_APP_SETUP";

    /** Extra of the linked expenses in ACTION_ADDED_TRANSACTION_TO_CLAIM. */
    private static final String EXTRA_EXTERNAL_TRANSACTION_ID = "ExternalTransactionId";

    /** App setup entries surfaced by IAppSetup. */
    private static final String sAPP_SETUP_ADD_EXPENSE = "AddExpense";
    /**
     * Keys matched by initAppSetup against the stored app setup list; renaming one changes which
     * entry the matching getter returns.
     */
    private static final String sAPP_SETUP_BROWSE_EXPENSES = "BrowseExpenses";
    private static final String sAPP_SETUP_MILEAGE = "Mileage";
    private static final String sAPP_SETUP_CAMERA = "Camera";
    private static final String sAPP_SETUP_FIND_ROUTE = "FindRoute";
    private static final String sAPP_SETUP_TRACKING = "Tracking";
    private static final String sAPP_SETUP_IMAGE_ATTACHMENT_MAX_RESOLUTION = "ImageAttachmentMaxResolution";
    private static final String sAPP_SETUP_SYNC_OVER_WIFI_ONLY = "SyncOverWifiOnly";

    /** The expenses list handles imports of up to this many files and ignores larger ones. */
    private static final int sMAX_IMPORTED_FILES = 5;
    /** Title id of the settings menu item. */
    private static final int sTITLE_SETTINGS = 0;
    /** Request code of the storage permission asked at start (the screens use 0 to 3 and 10). */
    private static final int sREQUEST_CODE_STORAGE = 20;
    /** Upload id the expenses list treats as "no upload being synced". */
    private static final String sNO_UPLOAD_ID = "";

    /**
     * Parent of the floating layout and of the error snackbars. It can still be null when a
     * restored fragment asks for its button, which inflateFloatingActionLayout handles by looking
     * it up again.
     */
    private CoordinatorLayout mCoordinatorLayout;
    /**
     * The single floating layout attached to the coordinator. Each inflate replaces it, and after
     * an inflate at most one of mFloatingActionButton and mFabMenu is non-null.
     */
    private View mFloatingActionLayout;
    private FloatingActionButton mFloatingActionButton;
    private FloatingActionsMenu mFabMenu;
    /**
     * Back stack size seen at the previous change, so the listener can tell a pop back to the
     * pager (more than one entry down to one) from the pager's own first push (zero to one).
     */
    private int mLastBackStackEntryCount;

    /**
     * Entries of the app setup, read by initAppSetup at creation and again on
     * ACTION_UPDATE_APP_SETUP.
     */
    private AppSetup mAddExpense;
    private AppSetup mBrowseExpenses;
    private AppSetup mMileage;
    private AppSetup mCamera;
    private AppSetup mFindRoute;
    private AppSetup mTracking;
    private AppSetup mImageAttachmentMaxResolution;
    private AppSetup mSyncOverWifiOnly;

    /**
     * Route, track and mode are kept on the activity, so they outlast the map screen being removed
     * and recreated; ACTION_RESET_MAP clears all three.
     */
    private GoogleRoute mGoogleRoute;
    private GPSTrack mGPSTrack;
    private int mMapMode;
    /**
     * Last directions request. A new request cancels it so only the latest route reaches the map,
     * and onDestroy cancels it as well.
     */
    private GetGoogleDirectionsAsyncTask mDirectionsAsyncTask;

    private boolean mLockError;
    /** Upload id the sync service is sending now, or null. */
    private String mSyncingUploadId;

    private GetDataManager mGetDataManager;
    private SynchronizeTimer mSynchronizeTimer;
    private URRSTimer mURRSTimer;
    /**
     * Written on the main thread by the service connections and read from the timers' threads,
     * hence volatile; null until the service is connected and again after a disconnect.
     */
    private volatile Messenger mSyncServiceMessenger;
    private volatile Messenger mURRSServiceMessenger;
    private ServiceConnection mSyncServiceConnection;
    private ServiceConnection mURRSServiceConnection;
    /**
     * Results of bindService, kept so onDestroy unbinds only connections that were bound.
     */
    private boolean mIsSyncServiceBound;
    private boolean mIsURRSServiceBound;

    private BroadcastReceiver mReceiver;
    private BroadcastReceiver mFridaReceiver;
    /**
     * Kept so askUserConsentIfNeeded can see whether the consent dialog is already on screen and
     * not open a second one.
     */
    private CommonUnit4Dialog mUserConsentDialog;

    /** Widget action (ExpensesFragment.OPEN_*) run once the expenses list is resumed, or null. */
    private String mPendingExtraFragment;
    /** The claims list still waits for its first load after the environment was updated. */
    private boolean mIsClaimsLoadPending;
    /**
     * Stops renewAuthentication from starting a second renewal until the token callback or the
     * missing-browser case clears it.
     */
    private boolean mIsRenewingAuthentication;
    /**
     * True between onResume and onPause; ACTION_OPEN_LOGIN starts the login screen only while this
     * is set.
     */
    private boolean mIsInForeground;

    //--------------------------------------------------------------------------
    // Lifecycle
    //--------------------------------------------------------------------------
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        CommonLog.info(getClass().getName(), "onCreate");

        // Sets the trust manager now, so the first SOAP calls do not wait for the SSL flag.
        SSLUtilities.setTrustManagerAndHostnameVerifier(getApplicationContext());

        mCoordinatorLayout = (CoordinatorLayout) findViewById(R.id.main_coordinator_layout);
        // Attachments and map snapshots are kept in files only with the storage permission.
        MainApplication.canUseFileSystem = PermissionHelper.requestStoragePermission(this, sREQUEST_CODE_STORAGE);
        // Created before any receiver exists, since ACTION_START_DATA_PROCESS and onDestroy use it
        // without a null check.
        mGetDataManager = new GetDataManager(this);
        initAppSetup();

        // Receivers are registered before the services are bound and the timers started, so the
        // broadcasts that those produce already have a listener.
        registerReceivers();
        // The back stack and lifecycle callbacks are set before the pager is added below, so the
        // pager's first resume already sees a pending widget action or claims load.
        registerFragmentCallbacks();
        bindServices();

        // Each timer calls back into this activity from its own thread; they run until onDestroy
        // cancels them.
        mSynchronizeTimer = new SynchronizeTimer(this);
        mSynchronizeTimer.start();
        mURRSTimer = new URRSTimer(this);
        mURRSTimer.start();

        // On recreation the fragment manager restores the pager and the back stack itself, so
        // adding it again would put a second pager in the container; the intent is not read again
        // in that case.
        if (savedInstanceState == null) {
            addFragment(createExpensesViewPagerFragment(getArgumentsFromIntent(getIntent())), TAG_VIEW_PAGER);
        }

        // Without a set-up account there is no web service to ask.
        if (new ExpensesPreferenceManager(this).isAppReadyToBeUsed(ExpensesWebservice.USES_EXTRA_STEP)) {
            // The About request is sent only for a set-up account; the listener passed here is
            // used for the server certificate dialog.
            new ExpensesAboutAsyncTask(this, getServerCertificateDialogListener()).execute();
        }
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // setIntent makes getIntent return this new intent for anything that reads it later.
        setIntent(intent);

        // Reading the intent may store a widget action in mPendingExtraFragment or start importing
        // shared files, even when the returned bundle is empty.
        Bundle arguments = getArgumentsFromIntent(intent);
        if (!arguments.isEmpty()) {
            // The expenses list reads a notification or an import from its arguments when it is
            // created, so the main screen is built again with them.
            getSupportFragmentManager().popBackStackImmediate(null, FragmentManager.POP_BACK_STACK_INCLUSIVE);
            // Popping with a null name and the inclusive flag empties the whole back stack, so the
            // new pager becomes the single first entry that onBackPressed and showExpensesFragment
            // count on.
            addFragment(createExpensesViewPagerFragment(arguments), TAG_VIEW_PAGER);
        } else if (mPendingExtraFragment != null) {
            // A widget action with no arguments: the stack is reduced to the pager, and when the
            // expenses page resumes with the activity, the lifecycle callback runs the stored
            // action.
            showExpensesFragment();
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        mIsInForeground = true;
        // The reminder and the pending receipt notifications are only for when the app is not
        // in front.
        ExpensesGeneralFunctionality.cancelReminderNotification(this);
        // onPause reverses this and the reminder cancel, so the two states always match the screen
        // being in front.
        ExpensesGeneralFunctionality.setEnabledPendingNotification(false);
        // The pass code is checked each time the screen comes to front, using the lock screen from
        // getPassCodeLockInputActivity.
        GeneralFunctionality.managePassCode(this, new Intent(this, getPassCodeLockInputActivity()));
    }

    @Override
    protected void onPause() {
        super.onPause();
        mIsInForeground = false;
        // The reminder is scheduled and the pending receipt notifications allowed while the app is
        // in the background.
        ExpensesGeneralFunctionality.launchReminderNotification(this);
        ExpensesGeneralFunctionality.setEnabledPendingNotification(true);
    }

    @Override
    protected void onDestroy() {
        // The timers are cancelled first, so they stop calling syncExpenses and sendToURRS while
        // the service bindings are taken down.
        mSynchronizeTimer.cancel();
        mURRSTimer.cancel();
        mGetDataManager.stopGetDataProcess();
        if (mDirectionsAsyncTask != null) {
            mDirectionsAsyncTask.cancel(true);
        }
        // Unbinding a connection that was never bound throws IllegalArgumentException, hence the
        // bound flags.
        if (mIsSyncServiceBound) {
            unbindService(mSyncServiceConnection);
        }
        if (mIsURRSServiceBound) {
            unbindService(mURRSServiceConnection);
        }
        // Both receivers were registered in onCreate; the second is removed through
        // LocalBroadcastManager because that is where it was registered.
        unregisterReceiver(mReceiver);
        LocalBroadcastManager.getInstance(this).unregisterReceiver(mFridaReceiver);
        super.onDestroy();
    }

    /**
     * The screens ask for permissions through the activity; once granted, the action that needed
     * them is run again.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // The screen that asked is the one in the full-screen container, except the expenses list,
        // which lives inside the pager and is reached through getExpensesFragment.
        Fragment currentFragment = getSupportFragmentManager().findFragmentById(R.id.fragment_full_screen);

        switch (requestCode) {
            // A camera grant also sets canUseFileSystem to true before the camera is launched
            // again on the expenses list; the relaunch is skipped if that list has no manager yet.
            case ExpensesFragment.REQUEST_CODE_CAMERA:
                if (PermissionHelper.isCameraPermissionGranted(permissions, grantResults)) {
                    MainApplication.canUseFileSystem = true;
                    ExpensesFragment expensesFragment = getExpensesFragment();
                    if (expensesFragment != null) {
                        expensesFragment.launchCamera();
                    }
                }
                break;
            // The details screen is reached only through IFilePicker, so whichever shown screen
            // implements it gets the relaunch.
            case ExpenseDetailsFragment.REQUEST_CODE_CAMERA:
                if (PermissionHelper.isCameraPermissionGranted(permissions, grantResults)) {
                    MainApplication.canUseFileSystem = true;
                    if (currentFragment instanceof IFilePicker) {
                        ((IFilePicker) currentFragment).launchCamera();
                    }
                }
                break;
            // Both location codes restart the location service on the map; the boolean tells the
            // map whether the request was made for the first segment of the track.
            case ExpensesMapFragment.REQUEST_CODE_LOCATION_FIRST_SEGMENT:
            case ExpensesMapFragment.REQUEST_CODE_LOCATION_NON_FIRST_SEGMENT:
                if (PermissionHelper.isLocationPermissionGranted(permissions, grantResults) && currentFragment instanceof ExpensesMapFragment) {
                    ((ExpensesMapFragment) currentFragment).launchLocationService(
                            requestCode == ExpensesMapFragment.REQUEST_CODE_LOCATION_FIRST_SEGMENT, true);
                }
                break;
            // Any other code, including sREQUEST_CODE_STORAGE from onCreate, only records a
            // storage grant; a denial leaves canUseFileSystem as it was.
            default:
                // The gallery and the file chooser share one code, so the user picks again.
                if (PermissionHelper.isStoragePermissionGranted(permissions, grantResults)) {
                    MainApplication.canUseFileSystem = true;
                }
                break;
        }
    }

    @Override
    public void onBackPressed() {
        FragmentManager fragmentManager = getSupportFragmentManager();
        Fragment currentFragment = fragmentManager.findFragmentById(R.id.fragment_full_screen);

        // An expense saved or deleted goes back to the list (past the type list or the map); the
        // map is told so that, shown again while popping, it neither restarts tracking nor
        // resends the route.
        if (currentFragment instanceof ExpenseDetailsFragment && ((ExpenseDetailsFragment) currentFragment).isSavedOrDeletedAction) {
            // Looked up by tag because the map sits below the details screen in the back stack,
            // not in the container.
            ExpensesMapFragment mapFragment = (ExpensesMapFragment) getFragmentByTag(TAG_MAP);
            if (mapFragment != null) {
                mapFragment.isSavingOrDeletingTransaction = true;
            }
            // Jumps straight to the first back stack entry instead of popping one screen, so a
            // type list or map opened in between is skipped as well.
            showExpensesFragment();
            return;
        }

        // goLevelBack from the base class runs before the pop, including the case where the
        // activity is about to finish.
        goLevelBack();
        // The main screen is the first entry of the back stack; back from it closes the app.
        if (fragmentManager.getBackStackEntryCount() > 1) {
            // popBackStack is asynchronous; the back stack listener then sees the new count and
            // restores the pager's button when only one entry is left.
            fragmentManager.popBackStack();
        } else {
            // Only the pager (or nothing) is on the stack, so back finishes the activity instead
            // of popping the pager and leaving an empty container.
            finish();
        }
    }

    //--------------------------------------------------------------------------
    // FragmentActivityBase
    //--------------------------------------------------------------------------
    @Override
    protected int getLayoutId() {
        return R.layout.activity_main;
    }

    @Override
    protected boolean includeFullPathInTitle() {
        return false;
    }

    @Override
    public void addFragment(Fragment fragment, String title) {
        // Only the main screen and the screens that inflate their own show a floating button.
        if (!(fragment instanceof ExpensesViewPagerFragment)) {
            // Hides the previous screen's control before the new screen appears; a screen that
            // wants a button inflates its own, which removes this hidden layout.
            setFloatingActionLayoutVisibility(false);
        }
        addFragmentInFullScreen(fragment, title);
    }

    @Override
    public int getLevelOfFragmentShown(Fragment fragment) {
        // The pager is level zero and every other screen is one deeper than the one shown now; for
        // example, details opened from the list at level 0 gets level 1, and a type list opened
        // from it gets level 2.
        return fragment instanceof ExpensesViewPagerFragment ? LEVEL_ZERO_FRAGMENTS_SHOWN : levelOfFragmentShown + 1;
    }

    @Override
    public Class<?> getPassCodeLockInputActivity() {
        return ExpensesPasslockInputActivity.class;
    }

    @Override
    protected UIFunctionality.NAVIGATION_STATE getNavigationState() {
        // Up navigation is offered only when a screen sits above the pager, the same count of more
        // than one that onBackPressed and showExpensesFragment use.
        return getSupportFragmentManager().getBackStackEntryCount() > 1
                ? UIFunctionality.NAVIGATION_STATE.BACK : UIFunctionality.NAVIGATION_STATE.NOTHING;
    }

    //--------------------------------------------------------------------------
    // Menu
    //--------------------------------------------------------------------------
    @Override
    public boolean onPreparePanel(int featureId, View view, Menu menu) {
        // The base class lets the fragments prepare the menu first; the settings item is then
        // added on top of their items.
        boolean result = super.onPreparePanel(featureId, view, menu);

        // The fragments rebuild the menu when they prepare it, so the settings item is added after
        // them, on the main screen only.
        if (featureId == Window.FEATURE_OPTIONS_PANEL && getSupportFragmentManager().getBackStackEntryCount() <= 1
                && menu.findItem(R.id.settingsMenuItem) == null) {
            // The findItem check keeps the item from being inflated twice when the panel is
            // prepared again without the fragments rebuilding the menu.
            getMenuInflater().inflate(R.menu.main_settings, menu);
            // The title comes from the dynamic titles, not the menu resource, so invalidating the
            // menu after ACTION_UPDATE_TITLES shows the new text.
            menu.findItem(R.id.settingsMenuItem).setTitle(DynamicPreference.getTitle(this, sTITLE_SETTINGS));
            // True makes the panel show even when the fragments added nothing to it.
            result = true;
        }

        return result;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean result = super.onOptionsItemSelected(item);

        if (item.getItemId() == R.id.settingsMenuItem) {
            // Extra large screens get the tablet preference screen and other devices the phone
            // one.
            startActivity(new Intent(this, UIFunctionality.isXLargeScreen(this)
                    ? ExpensesTabletPreferenceActivity.class : ExpensesPhonePreferenceActivity.class));
            result = true;
        }

        return result;
    }

    @Override
    public void updateMenu() {
        // Makes onPreparePanel run again, which rebuilds the fragments' items and the settings
        // item.
        invalidateOptionsMenu();
    }

    //--------------------------------------------------------------------------
    // Members called by the fragments, the timers and the application
    //--------------------------------------------------------------------------
    /**
     * Goes back to the main screen, dropping every screen opened from it.
     */
    public void showExpensesFragment() {
        FragmentManager fragmentManager = getSupportFragmentManager();
        if (fragmentManager.getBackStackEntryCount() > 1) {
            // Popping to the id of entry 0 with flag 0 keeps that entry, the pager, and removes
            // every entry added after it; list, details, types and map on the stack leave just the
            // list.
            fragmentManager.popBackStack(fragmentManager.getBackStackEntryAt(0).getId(), 0);
        }
        // The level is reset at once, as popBackStack only runs later; the back stack listener
        // resets it again when the pop is done.
        levelOfFragmentShown = LEVEL_ZERO_FRAGMENTS_SHOWN;
    }

    public Fragment getFragmentByTag(String tag) {
        return getSupportFragmentManager().findFragmentByTag(tag);
    }

    /**
     * Stops the upload or processing of a receipt being deleted.
     */
    public void cancelReceipt(int receiptId) {
        // arg1 carries the receipt id; if the receipt service is not connected the message is not
        // sent.
        sendMessage(mURRSServiceMessenger, Message.obtain(null, URRSService.MESSAGE_CANCEL, receiptId, 0));
    }

    /**
     * Loads the environment again, and the data that depends on it.
     */
    public void restartDataProcess() {
        mGetDataManager.startGetDataProcess(true, null, true);
    }

    public FloatingActionsMenu getFabMenu() {
        return mFabMenu;
    }

    /**
     * Asks the sync service to send the next queued expense change, except the one being edited.
     * Called from the sync timer's thread.
     */
    public void syncExpenses(String editingUploadId) {
        // The id travels in the message's data bundle under SyncService.KEY_UPLOAD_ID; a null id
        // is put in the bundle as it is.
        Message message = Message.obtain(null, SyncService.MESSAGE_SYNCHRONIZE_EXPENSES);
        Bundle data = new Bundle();
        data.putString(SyncService.KEY_UPLOAD_ID, editingUploadId);
        message.setData(data);
        sendMessage(mSyncServiceMessenger, message);
    }

    /**
     * Asks the receipt service to upload or process the next receipt. Called from the timer's
     * thread.
     */
    public void sendToURRS() {
        // Dropped by sendMessage while the receipt service is not connected.
        sendMessage(mURRSServiceMessenger, Message.obtain(null, URRSService.MESSAGE_NEXT));
    }

    //--------------------------------------------------------------------------
    // IError
    //--------------------------------------------------------------------------
    @Override
    public void showErrorMessage(String errorMessage) {
        // Null or empty text and a missing coordinator are ignored, so callers can pass an intent
        // extra straight through, as ACTION_DISPLAY_ERROR_MESSAGE does.
        if (errorMessage != null && !errorMessage.isEmpty() && mCoordinatorLayout != null) {
            NotificationHelper.createSnackBar(mCoordinatorLayout, errorMessage, false, NotificationHelper.SnackBarColor.NEGATIVE).show();
        }
    }

    //--------------------------------------------------------------------------
    // IFloatingActionButton
    //--------------------------------------------------------------------------
    @Override
    public FloatingActionButton getFloatingActionButton() {
        return mFloatingActionButton;
    }

    @Override
    public void inflateFloatingActionButton(int coordinatorId, int drawable) {
        // Without a behaviour the layout keeps whatever behaviour its own params declare.
        inflateFloatingActionButton(coordinatorId, drawable, null);
    }

    /**
     * @param coordinatorId Layout of the button, added to the screen's coordinator layout
     * @param drawable      Id of the button in that layout
     */
    @Override
    public void inflateFloatingActionButton(int coordinatorId, int drawable, CoordinatorLayout.Behavior behavior) {
        // If no layout could be inflated the button stays null; the menu field is cleared because
        // only one control exists at a time.
        inflateFloatingActionLayout(coordinatorId, behavior);
        mFloatingActionButton = mFloatingActionLayout != null ? (FloatingActionButton) mFloatingActionLayout.findViewById(drawable) : null;
        mFabMenu = null;
    }

    /**
     * @param coordinatorId      Layout of the menu, added to the screen's coordinator layout
     * @param menuDrawableButton Id of the menu in that layout
     */
    @Override
    public void inflateFloatingActionMenu(int coordinatorId, int menuDrawableButton) {
        inflateFloatingActionLayout(coordinatorId, null);
        // The menu version of the same swap: the single button field is cleared.
        mFabMenu = mFloatingActionLayout != null ? (FloatingActionsMenu) mFloatingActionLayout.findViewById(menuDrawableButton) : null;
        mFloatingActionButton = null;
    }

    /**
     * @param isBothFABsHidden True shows the current button or menu, false hides it (the callers
     *                         pass the visibility they want)
     */
    @Override
    public void setFloatingActionLayoutVisibility(boolean isBothFABsHidden) {
        if (mFloatingActionLayout != null) {
            // GONE rather than INVISIBLE, so the hidden layout takes no space and gets no touches.
            mFloatingActionLayout.setVisibility(isBothFABsHidden ? View.VISIBLE : View.GONE);
        }
    }

    @Override
    public void setFloatingActionMenuButtonsConfiguration() {
        // The pager decides which menu buttons to show; nothing happens while it is not in the
        // fragment manager.
        ExpensesViewPagerFragment viewPagerFragment = getViewPagerFragment();
        if (viewPagerFragment != null) {
            viewPagerFragment.updateFloatingButtonConfig(mFabMenu, mFloatingActionButton);
        }
    }

    private void inflateFloatingActionLayout(int layoutId, CoordinatorLayout.Behavior behavior) {
        // Fragments restored with the activity ask for their button before its layout is set.
        if (mCoordinatorLayout == null) {
            mCoordinatorLayout = (CoordinatorLayout) findViewById(R.id.main_coordinator_layout);
        }

        // The old layout is removed before the new one is added; without this each inflate would
        // leave another control in the coordinator.
        if (mFloatingActionLayout != null && mCoordinatorLayout != null) {
            mCoordinatorLayout.removeView(mFloatingActionLayout);
        }
        // Cleared even when no coordinator exists, so the fields below see null rather than a
        // detached layout.
        mFloatingActionLayout = null;

        // Inflated with the coordinator as parent but not attached, so the layout params are
        // CoordinatorLayout.LayoutParams and the cast below holds.
        if (mCoordinatorLayout != null) {
            // Inflated against the coordinator so the layout's gravity and behaviour are kept.
            mFloatingActionLayout = getLayoutInflater().inflate(layoutId, mCoordinatorLayout, false);
            if (behavior != null) {
                ((CoordinatorLayout.LayoutParams) mFloatingActionLayout.getLayoutParams()).setBehavior(behavior);
            }
            // Added last, after the behaviour is set, so the coordinator sees the behaviour on its
            // first layout pass.
            mCoordinatorLayout.addView(mFloatingActionLayout);
        }
    }

    /**
     * Inflates again the button or menu of the pager's current tab, when the main screen is shown
     * again or the app setup changed.
     */
    private void showMainFloatingButton() {
        ExpensesViewPagerFragment viewPagerFragment = getViewPagerFragment();
        if (viewPagerFragment != null) {
            // Page index 1 of the pager is the claims tab; any other index, or a pager view not
            // found, falls back to the expenses tab.
            ViewPager viewPager = (ViewPager) findViewById(R.id.viewpager);
            IFragmentFloatingButton page = viewPager != null && viewPager.getCurrentItem() == 1
                    ? viewPagerFragment.getClaimsFragment() : viewPagerFragment.getExpensesFragment();

            if (page != null) {
                // The claims page gets a single add button and the expenses page a menu of add
                // actions; the layout id of each comes from the page itself.
                if (page instanceof ClaimsFragment) {
                    inflateFloatingActionButton(page.getFloatingButtonLayout(), R.id.add_claim);
                } else {
                    inflateFloatingActionMenu(page.getFloatingButtonLayout(), R.id.fab_menu);
                }
                // The page's own visibility flag is applied after inflating, then the pager fills
                // in the menu's buttons.
                setFloatingActionLayoutVisibility(page.getFloatingButtonVisibility());
                setFloatingActionMenuButtonsConfiguration();
            }
        }
    }

    //--------------------------------------------------------------------------
    // IAppSetup
    //--------------------------------------------------------------------------
    @Override
    public void initAppSetup() {
        // The stored list is read once and each entry picked by key; after a call from
        // ACTION_UPDATE_APP_SETUP the getters return the new entries.
        List<AppSetup> appSetupList = ExpensesDynamicPreference.getAppSetup(this);
        mAddExpense = AppSetup.getAppSetupFromList(appSetupList, sAPP_SETUP_ADD_EXPENSE);
        mBrowseExpenses = AppSetup.getAppSetupFromList(appSetupList, sAPP_SETUP_BROWSE_EXPENSES);
        mMileage = AppSetup.getAppSetupFromList(appSetupList, sAPP_SETUP_MILEAGE);
        mCamera = AppSetup.getAppSetupFromList(appSetupList, sAPP_SETUP_CAMERA);
        mFindRoute = AppSetup.getAppSetupFromList(appSetupList, sAPP_SETUP_FIND_ROUTE);
        mTracking = AppSetup.getAppSetupFromList(appSetupList, sAPP_SETUP_TRACKING);
        mImageAttachmentMaxResolution = AppSetup.getAppSetupFromList(appSetupList, sAPP_SETUP_IMAGE_ATTACHMENT_MAX_RESOLUTION);
        mSyncOverWifiOnly = AppSetup.getAppSetupFromList(appSetupList, sAPP_SETUP_SYNC_OVER_WIFI_ONLY);
    }

    @Override
    public AppSetup getAddExpense() {
        return mAddExpense;
    }

    @Override
    public AppSetup getBrowseExpenses() {
        return mBrowseExpenses;
    }

    @Override
    public AppSetup getMileage() {
        return mMileage;
    }

    @Override
    public AppSetup getCamera() {
        return mCamera;
    }

    @Override
    public AppSetup getFindRoute() {
        return mFindRoute;
    }

    @Override
    public AppSetup getTracking() {
        return mTracking;
    }

    @Override
    public AppSetup getImageAttachmentMaxResolution() {
        return mImageAttachmentMaxResolution;
    }

    @Override
    public AppSetup getSyncOverWifiOnly() {
        return mSyncOverWifiOnly;
    }

    //--------------------------------------------------------------------------
    // Values picked for the expense details screen below the picker
    //--------------------------------------------------------------------------
    @Override
    public void updateSelectedCurrency(Currency currency) {
        ExpenseDetailsFragment detailsFragment = getExpenseDetailsFragment();
        // A null currency is ignored; the details screen is found by tag, so the value is dropped
        // when that screen is not in the fragment manager.
        if (detailsFragment != null && currency != null) {
            detailsFragment.updateDetailCurrency(currency.currencyCode, false);
        }
    }

    @Override
    public void updateDescription(String description) {
        ExpenseDetailsFragment detailsFragment = getExpenseDetailsFragment();
        // Like the other picker callbacks, nothing happens when the details screen is not found.
        if (detailsFragment != null) {
            detailsFragment.updateDetailDescription(description);
        }
    }

    @Override
    public void updateSelectedVat(String value) {
        ExpenseDetailsFragment detailsFragment = getExpenseDetailsFragment();
        if (detailsFragment != null) {
            detailsFragment.updateDetailVat(value);
        }
    }

    @Override
    public void updateSelectedExpenseType(ExpenseType expenseType) {
        ExpenseDetailsFragment detailsFragment = getExpenseDetailsFragment();
        if (detailsFragment != null) {
            detailsFragment.updateExpenseType(expenseType);
        }
    }

    @Override
    public void syncExpenseTypes() {
        ExpenseTypesFragment expenseTypesFragment = (ExpenseTypesFragment) getFragmentByTag(TAG_EXPENSE_TYPES);
        // The types screen's manager is passed when that screen exists, so the reload can update
        // it; otherwise null is passed.
        mGetDataManager.startGetExpenseTypesProcess(expenseTypesFragment != null ? expenseTypesFragment.getManager() : null);
    }

    /**
     * The value picked in the accounting list goes to the cost categories of a claim when that
     * screen is open, otherwise to the expense details.
     */
    @Override
    public void updateAccountingElement(String attributeKey, AttributeValue attributeValue) {
        // The cost categories screen is checked first, so when both it and the details screen
        // exist, only the cost categories get the value.
        CostCategoriesFragment costCategoriesFragment = (CostCategoriesFragment) getFragmentByTag(TAG_COST_CATEGORIES);
        if (costCategoriesFragment != null) {
            costCategoriesFragment.updateAccountingInfo(attributeKey, attributeValue);
        } else {
            ExpenseDetailsFragment detailsFragment = getExpenseDetailsFragment();
            if (detailsFragment != null) {
                detailsFragment.updateAccountingInfo(attributeKey, attributeValue);
            }
        }
    }

    //--------------------------------------------------------------------------
    // Expenses list updates
    //--------------------------------------------------------------------------
    @Override
    public void cancelModifiedTransaction(String transactionId) {
        // These forwarders go through getExpensesFragment, so they do nothing until the expenses
        // list has its manager.
        ExpensesFragment expensesFragment = getExpensesFragment();
        if (expensesFragment != null) {
            expensesFragment.cancelModifiedTransaction(transactionId);
        }
    }

    @Override
    public void travelWasSubmitted(String transactionId) {
        ExpensesFragment expensesFragment = getExpensesFragment();
        if (expensesFragment != null) {
            expensesFragment.travelWasSubmitted(transactionId);
        }
    }

    /**
     * @param travelRecordId Id of the moved expense
     * @param travelNumber   Id of the travel it leaves (empty for none)
     * @param travelTitle    Id of the travel it joins (empty for none)
     */
    @Override
    public void updateLinkedExpenseInTravel(String travelRecordId, String travelNumber, String travelTitle) {
        // Arguments are passed on in the same order they came in.
        ExpensesFragment expensesFragment = getExpensesFragment();
        if (expensesFragment != null) {
            expensesFragment.updateLinkedExpenseInTravel(travelRecordId, travelNumber, travelTitle);
        }
    }

    @Override
    public void updateTravelInfo(TravelData travelData) {
        ExpensesFragment expensesFragment = getExpensesFragment();
        if (expensesFragment != null) {
            expensesFragment.updateTravelInfo(travelData);
        }
    }

    //--------------------------------------------------------------------------
    // IMap
    //--------------------------------------------------------------------------
    @Override
    public void setGoogleRoute(GoogleRoute googleRoute) {
        // The map reads these back through getGoogleRoute, getGPSTrack and getMapMode when it is
        // created again.
        mGoogleRoute = googleRoute;
    }

    @Override
    public GoogleRoute getGoogleRoute() {
        return mGoogleRoute;
    }

    @Override
    public void setGPSTrack(GPSTrack gpsTrack) {
        mGPSTrack = gpsTrack;
    }

    @Override
    public GPSTrack getGPSTrack() {
        return mGPSTrack;
    }

    @Override
    public int getMapMode() {
        return mMapMode;
    }

    @Override
    public void setMapMode(int mapMode) {
        mMapMode = mapMode;
    }

    /**
     * Asks Google Directions for the route, which the map then draws. The map passes the start
     * first and the end last.
     *
     * @param destination Start of the route
     * @param stops       Places to pass through, in order
     * @param origin      End of the route
     */
    @Override
    public void sendManualRoute(String destination, List<String> stops, String origin) {
        // Without the map screen no request is made, since the map is the task's target.
        ExpensesMapFragment mapFragment = (ExpensesMapFragment) getFragmentByTag(TAG_MAP);
        if (mapFragment != null) {
            // The earlier request is cancelled so a slower older answer cannot replace the newer
            // route.
            if (mDirectionsAsyncTask != null) {
                mDirectionsAsyncTask.cancel(true);
            }
            // Arguments go to the task in its own order: destination, then origin, then the stops.
            mDirectionsAsyncTask = new GetGoogleDirectionsAsyncTask(mapFragment, destination, origin, stops);
            mDirectionsAsyncTask.execute();
        }
    }

    //--------------------------------------------------------------------------
    // ISync
    //--------------------------------------------------------------------------
    @Override
    public boolean hasLockError() {
        return mLockError;
    }

    @Override
    public void setLockError(Boolean bool) {
        // Boolean.FALSE and null both clear the flag.
        mLockError = bool != null && bool;
    }

    /**
     * Keeps the sync timer from sending the expense being edited.
     */
    @Override
    public void lockExpense(String transactionIds) {
        // A static field shared with SynchronizeTimer, so it outlives this activity and applies to
        // every timer; it stays set until unlockExpense clears it.
        SynchronizeTimer.EDITING_UPLOAD_ID = transactionIds;
    }

    @Override
    public void unlockExpense() {
        SynchronizeTimer.EDITING_UPLOAD_ID = null;
    }

    @Override
    public boolean isSyncingExpense(String transactionId) {
        // Compared with the id from the last syncing broadcast; a null id, or no sync in progress,
        // gives false.
        return transactionId != null && transactionId.equals(mSyncingUploadId);
    }

    //--------------------------------------------------------------------------
    // IUserConsent
    //--------------------------------------------------------------------------
    @Override
    public void updateUserConsent(boolean userConsent, boolean userConsentUsedInPreviousRequest) {
        // Only an answer the server accepted is kept; otherwise the user is asked again later.
        if (userConsent) {
            // The flag passed on is the one the request was sent with.
            ExpensesGeneralFunctionality.updateEnvironmentUserConsentStatus(this, userConsentUsedInPreviousRequest);
        }
    }

    private void askUserConsentIfNeeded() {
        Environment environment = ExpensesDynamicPreference.getEnvironment(this);
        // Each level of the environment is checked for null before the next is read, and the
        // dialog is skipped if consent was already asked or a consent dialog is showing, since
        // this runs on every environment update.
        if (environment.system != null && environment.system.supportsReceiptUploadFunctionality
                && environment.system.receiptServiceUserConsentInfo != null
                && environment.system.receiptServiceUserConsentInfo.supportsUserConsentAction
                && environment.system.receiptServiceUserConsentInfo.infoDialog != null
                && ExpensesGeneralFunctionality.isUserConsentNotAsked(this)
                && (mUserConsentDialog == null || mUserConsentDialog.getDialog() == null || !mUserConsentDialog.getDialog().isShowing())) {
            showUserConsentDialog(environment.system.receiptServiceUserConsentInfo.infoDialog);
        }
    }

    private void showUserConsentDialog(final InfoDialog infoDialog) {
        View linkView = null;
        // A link row is added only for a non-empty link; it shows the action title if one is set,
        // otherwise the raw link.
        if (infoDialog.acceptanceLink != null && !infoDialog.acceptanceLink.isEmpty()) {
            TextView linkText = new TextView(this);
            linkText.setText(infoDialog.openLinkActionTitle != null && !infoDialog.openLinkActionTitle.isEmpty()
                    ? infoDialog.openLinkActionTitle : infoDialog.acceptanceLink);
            linkText.setTextColor(UIFunctionality.getColor(this, R.color.blue));
            linkText.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // When no app can open the link the error is logged and the dialog stays open.
                    try {
                        startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(infoDialog.acceptanceLink)));
                    } catch (ActivityNotFoundException e) {
                        CommonLog.error(getClass().getName(), e.toString());
                    }
                }
            });
            linkView = linkText;
        }

        // Both buttons close the dialog and send the answer through
        // UseReceiptRecognitionAsyncTask, with this activity passed as the callback.
        mUserConsentDialog = UIFunctionality.createDialog(this, infoDialog.messageTitle, infoDialog.messageText, linkView,
                infoDialog.okActionTitle, infoDialog.denyActionTitle,
                new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        mUserConsentDialog.cancel();
                        // true for the accept button; the deny button below sends false.
                        new UseReceiptRecognitionAsyncTask(MainActivity.this, true, MainActivity.this).execute();
                    }
                },
                new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        mUserConsentDialog.cancel();
                        new UseReceiptRecognitionAsyncTask(MainActivity.this, false, MainActivity.this).execute();
                    }
                });
        mUserConsentDialog.show();
    }

    //--------------------------------------------------------------------------
    // Intents
    //--------------------------------------------------------------------------
    /**
     * Reads what the intent asks for: a notification or shared files become arguments of the
     * expenses list, a widget action is kept until that list is resumed.
     */
    private Bundle getArgumentsFromIntent(Intent intent) {
        Bundle arguments = new Bundle();
        // A null intent or action yields an empty bundle and sets no pending action.
        String action = intent != null ? intent.getAction() : null;

        if (ACTION_NOTIFICATION_CLICKED.equals(action)) {
            // Only the upload id is passed on; the expenses list reads it under the same key.
            arguments.putString(PendingNotificationManager.KEY_NOTIFICATION_UPLOAD_ID,
                    intent.getStringExtra(PendingNotificationManager.KEY_NOTIFICATION_UPLOAD_ID));
        } else if ((Intent.ACTION_SEND.equals(action) || Intent.ACTION_SEND_MULTIPLE.equals(action)) && canSendReceipts()) {
            // Shared files are ignored when canSendReceipts is false, so the bundle stays empty
            // and the list gets no import arguments.
            ClipData files = getSharedFiles(intent);
            if (files != null && files.getItemCount() > 0) {
                arguments.putParcelable(ExpensesFragment.KEY_FILES_URI_IMPORTED, files);
                // The files are imported here, while the list gets the same ClipData as an
                // argument to show their progress.
                importSharedFiles(files);
            }
        } else if (CameraWidgetProvider.ACTION_OPEN_CAMERA.equals(action)) {
            // Widget actions add no arguments; the action waits in mPendingExtraFragment until the
            // expenses list resumes.
            mPendingExtraFragment = ExpensesFragment.OPEN_CAMERA;
        } else if (ManualWidgetProvider.ACTION_OPEN_MANUAL.equals(action)) {
            mPendingExtraFragment = ExpensesFragment.OPEN_MANUAL;
        } else if (MileageWidgetProvider.ACTION_OPEN_MILEAGE.equals(action)) {
            mPendingExtraFragment = ExpensesFragment.OPEN_MILEAGE;
        }

        return arguments;
    }

    private ClipData getSharedFiles(Intent intent) {
        // Clip data wins when the sender filled it; otherwise the stream extras are read, one Uri
        // for ACTION_SEND and a list for ACTION_SEND_MULTIPLE.
        ClipData files = intent.getClipData();

        if (files == null) {
            List<Uri> uris = new ArrayList<>();
            if (Intent.ACTION_SEND.equals(intent.getAction())) {
                Uri uri = intent.getParcelableExtra(Intent.EXTRA_STREAM);
                if (uri != null) {
                    uris.add(uri);
                }
            } else {
                List<Uri> streams = intent.getParcelableArrayListExtra(Intent.EXTRA_STREAM);
                if (streams != null) {
                    uris.addAll(streams);
                }
            }

            // The first Uri creates the ClipData and later ones are added to it; with no Uris the
            // result stays null, which the caller treats as nothing shared.
            for (Uri uri : uris) {
                if (files == null) {
                    files = ClipData.newRawUri("", uri);
                } else {
                    files.addItem(new ClipData.Item(uri));
                }
            }
        }

        return files;
    }

    /**
     * Shared files become receipts for recognition, as camera pictures do: only for a signed-in
     * user whose server supports receipt upload and who agreed to it (when consent is asked).
     */
    private boolean canSendReceipts() {
        Environment environment = ExpensesDynamicPreference.getEnvironment(this);
        // No consent info from the server means no consent is needed; a signed-in user on a server
        // with receipt upload and null consent info may send.
        return environment.user != null && environment.system != null
                && environment.system.supportsReceiptUploadFunctionality
                && (environment.system.receiptServiceUserConsentInfo == null
                || ExpensesGeneralFunctionality.isUserConsentAccepted(this));
    }

    /**
     * Stores each shared image or PDF as a receipt for recognition; the expenses list shows the
     * progress and the files it refused.
     */
    private void importSharedFiles(ClipData files) {
        // More than sMAX_IMPORTED_FILES items imports none of them, not the first five; six shared
        // images start no task at all.
        if (files.getItemCount() <= sMAX_IMPORTED_FILES) {
            for (int i = 0; i < files.getItemCount(); i++) {
                // Items without a Uri are skipped.
                Uri uri = files.getItemAt(i).getUri();
                if (uri != null) {
                    String mimeType = ExpensesFileFunctionality.getInstance().getMimeTypeFromUri(this, uri);
                    // The MIME type of the Uri decides the task: PDFs go through the file system
                    // task, anything else through the gallery task.
                    if ("application/pdf".equals(mimeType)) {
                        new SaveReceiptFromFileSystemAsyncTask(uri, this, new URRSReceipt(this)).execute();
                    } else {
                        new SaveReceiptFromGalleryAsyncTask(uri, this, new URRSReceipt(this)).execute();
                    }
                }
            }
        }
    }

    private ExpensesViewPagerFragment createExpensesViewPagerFragment(Bundle arguments) {
        ExpensesViewPagerFragment fragment = new ExpensesViewPagerFragment();
        // The arguments are read by the pager and its pages when they are created.
        fragment.setArguments(arguments);
        return fragment;
    }

    //--------------------------------------------------------------------------
    // Fragments
    //--------------------------------------------------------------------------
    private ExpensesViewPagerFragment getViewPagerFragment() {
        return (ExpensesViewPagerFragment) getFragmentByTag(TAG_VIEW_PAGER);
    }

    /**
     * @return The expenses list once its list has been set up, otherwise null
     */
    private ExpensesFragment getExpensesFragment() {
        ExpensesViewPagerFragment viewPagerFragment = getViewPagerFragment();
        ExpensesFragment expensesFragment = viewPagerFragment != null ? viewPagerFragment.getExpensesFragment() : null;
        // A list without a manager counts as missing, so callers never reach a list that is not
        // set up.
        return expensesFragment != null && expensesFragment.getManager() != null ? expensesFragment : null;
    }

    private ClaimsFragment getClaimsFragment() {
        ExpensesViewPagerFragment viewPagerFragment = getViewPagerFragment();
        // Unlike getExpensesFragment, no set-up check is made; callers test the view where they
        // need to.
        return viewPagerFragment != null ? viewPagerFragment.getClaimsFragment() : null;
    }

    private ExpenseDetailsFragment getExpenseDetailsFragment() {
        // The cast assumes only the details screen is added under this tag.
        return (ExpenseDetailsFragment) getFragmentByTag(TAG_EXPENSE_DETAILS);
    }

    private void registerFragmentCallbacks() {
        final FragmentManager fragmentManager = getSupportFragmentManager();

        fragmentManager.addOnBackStackChangedListener(new FragmentManager.OnBackStackChangedListener() {
            @Override
            public void onBackStackChanged() {
                // The count here is the stack after the change has been applied.
                int count = fragmentManager.getBackStackEntryCount();
                // Back on the main screen: its floating button replaces the one of the last screen.
                if (count == 1 && mLastBackStackEntryCount > 1) {
                    // The level is reset and the pager's control restored only when the stack
                    // drops from several entries to one; the pager's first push from 0 to 1 does
                    // not count.
                    levelOfFragmentShown = LEVEL_ZERO_FRAGMENTS_SHOWN;
                    showMainFloatingButton();
                }
                // Saved for the next change, so each drop to one entry is seen once.
                mLastBackStackEntryCount = count;
                // The settings item is shown on the main screen only.
                invalidateOptionsMenu();
            }
        });

        // Recursive, to see the pages of the pager.
        fragmentManager.registerFragmentLifecycleCallbacks(new FragmentManager.FragmentLifecycleCallbacks() {
            @Override
            public void onFragmentResumed(FragmentManager fm, Fragment fragment) {
                // The pending value is cleared before the call, so a later resume, or a resume
                // caused by the screen it opens, does not run it again.
                if (fragment instanceof ExpensesFragment && mPendingExtraFragment != null) {
                    String open = mPendingExtraFragment;
                    mPendingExtraFragment = null;
                    ((ExpensesFragment) fragment).openExtraFragment(open);
                } else if (fragment instanceof ClaimsFragment && mIsClaimsLoadPending) {
                    // Cleared first for the same reason; the claims page loads once on its first
                    // resume after an environment update.
                    mIsClaimsLoadPending = false;
                    ((ClaimsFragment) fragment).refresh();
                }
            }
        }, true);
    }

    //--------------------------------------------------------------------------
    // Services
    //--------------------------------------------------------------------------
    private void bindServices() {
        mSyncServiceConnection = new ServiceConnection() {
            @Override
            public void onServiceConnected(ComponentName name, IBinder service) {
                // The binder is wrapped in a Messenger, so the sync service is expected to return
                // a Messenger binder; a null binder leaves sending turned off.
                mSyncServiceMessenger = service != null ? new Messenger(service) : null;
            }

            @Override
            public void onServiceDisconnected(ComponentName name) {
                // Sending stops until the service connects again.
                mSyncServiceMessenger = null;
            }
        };
        mURRSServiceConnection = new ServiceConnection() {
            @Override
            public void onServiceConnected(ComponentName name, IBinder service) {
                mURRSServiceMessenger = service != null ? new Messenger(service) : null;
            }

            @Override
            public void onServiceDisconnected(ComponentName name) {
                mURRSServiceMessenger = null;
            }
        };

        // BIND_AUTO_CREATE creates each service if needed and keeps it alive while bound; the
        // return value tells onDestroy whether to unbind.
        mIsSyncServiceBound = bindService(new Intent(this, SyncService.class), mSyncServiceConnection, Context.BIND_AUTO_CREATE);
        mIsURRSServiceBound = bindService(new Intent(this, URRSService.class), mURRSServiceConnection, Context.BIND_AUTO_CREATE);
    }

    private void sendMessage(Messenger messenger, Message message) {
        // Nothing is sent before the service is bound; the timers ask again.
        if (messenger != null) {
            try {
                // A RemoteException here means the service side is gone; the error is logged and
                // the message is lost.
                messenger.send(message);
            } catch (RemoteException e) {
                CommonLog.error(getClass().getName(), "Problem when sending message to service: " + e.toString());
            }
        }
    }

    //--------------------------------------------------------------------------
    // Startup data and authentication
    //--------------------------------------------------------------------------
    /**
     * Accepting the server certificate the About request refused leads to the login screen, which
     * checks the server again and keeps its new key once the user is signed in. The dialog has no
     * handle to close it, so it goes with this activity.
     */
    private View.OnClickListener getServerCertificateDialogListener() {
        return new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The activity finishes as the setup screen opens, so the main screen is not left
                // below it.
                startActivity(new Intent(MainActivity.this, ExpensesAccountSetupActivity.class));
                finish();
            }
        };
    }

    /**
     * Renews the tokens of the current account; the waiting tasks are told by the manager.
     */
    private void renewAuthentication() {
        if (!mIsRenewingAuthentication) {
            mIsRenewingAuthentication = true;

            // The code and refresh token are read for the account name kept in the preferences.
            String accountName = new ExpensesPreferenceManager(this).getCurrentAccountName();
            AccountAuthenticator accountAuthenticator = new AccountAuthenticator(this, ExpensesWebservice.getAccountSelector());
            IDSAuthenticationManager idsAuthenticationManager = IDSAuthenticationManager.getInstance();

            // The manager is a singleton, so it is set up again with this activity's screens and
            // callback scheme before each renewal.
            idsAuthenticationManager.setupManager(this,
                    ExpensesAccountSetupActivity.class,
                    ExpensesAccountSetupActivity.class,
                    BuildConfig.CALLBACK_SCHEMA,
                    accountAuthenticator,
                    new ExpensesAccountSetup().isProcessWithOnlyOneStep());

            try {
                // The flag is cleared in the token callback whether or not the request worked, so
                // a later ACTION_RENEW_AUTHENTICATION can try again.
                idsAuthenticationManager.doIDSAuthentication(this,
                        accountAuthenticator.getCode(accountName),
                        null,
                        accountAuthenticator.getRefreshToken(accountName),
                        new net.openid.appauth.AuthorizationService.TokenResponseCallback() {
                            @Override
                            public void onTokenRequestCompleted(net.openid.appauth.TokenResponse tokenResponse,
                                                                net.openid.appauth.AuthorizationException ex) {
                                mIsRenewingAuthentication = false;
                            }
                        });
            } catch (ActivityNotFoundException e) {
                CommonLog.error(getClass().getName(), "No suitable browser is available to perform the authorization flow");
                // Also cleared when no browser can run the flow; otherwise no later renewal would
                // ever start.
                mIsRenewingAuthentication = false;
            }
        }
    }

    //--------------------------------------------------------------------------
    // Broadcasts
    //--------------------------------------------------------------------------
    private void registerReceivers() {
        // All actions below share this one receiver and are routed by onBroadcastReceived.
        mReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                onBroadcastReceived(intent);
            }
        };

        IntentFilter filter = new IntentFilter();
        filter.addAction(ACTION_UPDATE_EXPENSE_LIST);
        filter.addAction(ACTION_RESET_EXPENSE_LIST);
        filter.addAction(ACTION_UPDATE_EXPENSE_TYPES);
        filter.addAction(ACTION_ENVIRONMENT_UPDATED);
        filter.addAction(ACTION_ADDED_TRANSACTION_TO_CLAIM);
        filter.addAction(ACTION_RESET_MAP);
        filter.addAction(ACTION_ON_UPDATE_MAP_TRACK);
        filter.addAction(ACTION_START_DATA_PROCESS);
        filter.addAction(ACTION_OPEN_LOGIN);
        filter.addAction(ACTION_RENEW_AUTHENTICATION);
        filter.addAction(ACTION_DISPLAY_ERROR_MESSAGE);
        filter.addAction(ACTION_UPDATE_TITLES);
        filter.addAction(ACTION_UPDATE_APP_SETUP);
        // The four receipt status actions from URRSReceipt share the filter and all end in a list
        // refresh.
        filter.addAction(URRSReceipt.ACTION_SET_REFRESHING);
        filter.addAction(URRSReceipt.ACTION_SET_COMPLETED);
        filter.addAction(URRSReceipt.ACTION_SET_VALUES);
        filter.addAction(URRSReceipt.ACTION_SET_ERROR);
        // Only senders holding the app's signature permission reach it, so other apps can't.
        registerReceiver(mReceiver, filter, getPackageName() + ".permission.INTERNAL_BROADCAST", null);

        // Frida detection is reported with a local broadcast: the app closes.
        mFridaReceiver = new BroadcastReceiver() {
            // Registered only with LocalBroadcastManager, so only senders in this process reach
            // it.
            @Override
            public void onReceive(Context context, Intent intent) {
                CommonLog.error(MainActivity.this.getClass().getName(), "Frida server detected, closing the app");
                // finishAffinity closes every activity of this task, not just this one.
                finishAffinity();
            }
        };
        LocalBroadcastManager.getInstance(this).registerReceiver(mFridaReceiver,
                new IntentFilter(WebserviceTransport.ACTION_FRIDA_DETECTED));
    }

    private void onBroadcastReceived(Intent intent) {
        String action = intent.getAction();
        // Needed because a switch on a null String throws NullPointerException.
        if (action == null) {
            return;
        }

        switch (action) {
            case ACTION_UPDATE_EXPENSE_LIST:
                onUpdateExpenseList(intent);
                break;
            case ACTION_RESET_EXPENSE_LIST:
                onResetExpenseList();
                break;
            case ACTION_UPDATE_EXPENSE_TYPES:
                onUpdateExpenseTypes();
                break;
            case ACTION_ENVIRONMENT_UPDATED:
                onEnvironmentUpdated();
                break;
            case ACTION_ADDED_TRANSACTION_TO_CLAIM:
                // The ids come from a string list extra; a missing extra arrives as null and is
                // ignored there.
                onAddedTransactionToClaim(intent.getStringArrayListExtra(EXTRA_EXTERNAL_TRANSACTION_ID));
                break;
            case ACTION_RESET_MAP:
                // Clears the shared map state, so the next map screen starts with no route or
                // track and mode 0.
                mGoogleRoute = null;
                mGPSTrack = null;
                mMapMode = 0;
                break;
            case ACTION_ON_UPDATE_MAP_TRACK:
                onUpdateMapTrack(intent);
                break;
            case ACTION_START_DATA_PROCESS:
                restartDataProcess();
                break;
            case ACTION_OPEN_LOGIN:
                // When another screen of the app is in front, that screen opens the login.
                if (mIsInForeground) {
                    // The activity finishes in both cases, even when it does not start the login
                    // itself.
                    startActivity(new Intent(this, ExpensesAccountSetupActivity.class));
                }
                finish();
                break;
            case ACTION_RENEW_AUTHENTICATION:
                renewAuthentication();
                break;
            case ACTION_DISPLAY_ERROR_MESSAGE:
                // The message is read from an extra whose key is the action string itself.
                showErrorMessage(intent.getStringExtra(ACTION_DISPLAY_ERROR_MESSAGE));
                break;
            case ACTION_UPDATE_TITLES:
                onUpdateTitles();
                break;
            case ACTION_UPDATE_APP_SETUP:
                // The floating control is rebuilt only when the pager is in front; deeper screens
                // keep theirs, and the back stack listener rebuilds the pager's one on return.
                initAppSetup();
                if (getSupportFragmentManager().getBackStackEntryCount() <= 1) {
                    showMainFloatingButton();
                }
                break;
            // A missing KEY_ID extra is passed to removeID as -1.
            case URRSReceipt.ACTION_SET_COMPLETED:
            case URRSReceipt.ACTION_SET_VALUES:
                // The receipt moves on to its next step (processing after the upload), so the
                // receipt service may take it again.
                URRSServiceIncomingHandler.removeID(intent.getIntExtra(URRSReceipt.KEY_ID, -1));
                // The list shows the receipt's new state in every case.
                refreshExpenseList();
                break;
            // Refreshing and error states only change how the receipt is drawn, so the id is not
            // freed.
            case URRSReceipt.ACTION_SET_REFRESHING:
            case URRSReceipt.ACTION_SET_ERROR:
                refreshExpenseList();
                break;
            default:
                break;
        }
    }

    /**
     * Shows the sync progress of an expense change, then its result.
     */
    private void onUpdateExpenseList(Intent intent) {
        String uploadId = intent.getStringExtra(ExpensesFragment.EXTRA_UPLOAD_ID);

        // Three cases: no upload id refreshes the whole list; the syncing flag marks the id as in
        // progress; otherwise that id's sync has finished.
        if (uploadId == null) {
            refreshExpenseList();
        } else if (intent.getBooleanExtra(ExpensesFragment.EXTRA_IS_SYNCING, false)) {
            // Stored so isSyncingExpense can answer while this change is in flight.
            mSyncingUploadId = uploadId;

            ExpensesFragment expensesFragment = getExpensesFragment();
            if (expensesFragment != null) {
                expensesFragment.updateProgressBarView(uploadId);
            }

            // The expense open in the details screen may be the one being sent.
            ExpenseDetailsFragment detailsFragment = getExpenseDetailsFragment();
            // Only a resumed details screen is told, so a paused one is not updated.
            if (detailsFragment != null && detailsFragment.isResumed()) {
                detailsFragment.manageLockError(uploadId);
            }
        } else {
            // Cleared whatever the result, so isSyncingExpense returns false once the broadcast
            // ends the sync.
            mSyncingUploadId = null;

            ExpensesFragment expensesFragment = getExpensesFragment();
            if (expensesFragment != null) {
                // sNO_UPLOAD_ID clears the progress bar of the finished item.
                expensesFragment.updateProgressBarView(sNO_UPLOAD_ID);

                // A failed change stays in the list with its error.
                if (!intent.getBooleanExtra(ExpensesFragment.EXTRA_EXPENSE_HAS_ERROR, false)) {
                    // A successful save with returned data replaces the list item through
                    // updateSyncItems; a delete, or a success with no data, drops the pending
                    // change instead.
                    ExternalTransactionData data = intent.getParcelableExtra(ExpensesFragment.EXTRA_EXTERNAL_TRANSACTION_DATA);
                    if (data != null && !intent.getBooleanExtra(ExpensesFragment.EXTRA_IS_DELETING_EXTERNAL_TRANSACTION, false)) {
                        expensesFragment.updateSyncItems(data, intent.getStringExtra(ExpensesFragment.EXTRA_TRAVEL_ID));
                    } else {
                        expensesFragment.removeModifiedTransaction(uploadId);
                    }
                }
                // The empty message is recomputed in every finished case, including errors.
                expensesFragment.updateEmptyMessage();
            }
        }
    }

    /**
     * Rebuilds the expenses list from the local data (receipts, unsynced changes).
     */
    private void refreshExpenseList() {
        ExpensesFragment expensesFragment = getExpensesFragment();
        if (expensesFragment != null) {
            // Unlike onResetExpenseList, which passes two empty lists and true, this passes nulls
            // and false.
            expensesFragment.updateScreen(null, null, false);
            expensesFragment.updateEmptyMessage();
        }
    }

    /**
     * After logging out the lists are emptied.
     */
    private void onResetExpenseList() {
        ExpensesFragment expensesFragment = getExpensesFragment();
        if (expensesFragment != null) {
            // Empty lists with true replace whatever the list showed.
            expensesFragment.updateScreen(new ArrayList<ExternalTransactionData>(), new ArrayList<TravelData>(), true);
            expensesFragment.updateEmptyMessage();
        }

        ClaimsFragment claimsFragment = getClaimsFragment();
        if (claimsFragment != null) {
            // The claims page is cleared whenever it exists, even without a view.
            claimsFragment.clearClaims();
        }
    }

    private void onUpdateExpenseTypes() {
        ExpenseTypesFragment expenseTypesFragment = (ExpenseTypesFragment) getFragmentByTag(TAG_EXPENSE_TYPES);
        if (expenseTypesFragment != null) {
            // Only an open types screen is refreshed.
            expenseTypesFragment.updateScreen();
        }
        // The expenses list is refreshed whether or not the types screen is open.
        refreshExpenseList();
    }

    /**
     * With the environment loaded the lists can be fetched, the claims tab shown, and the
     * receipt recognition consent asked.
     */
    private void onEnvironmentUpdated() {
        ExpensesViewPagerFragment viewPagerFragment = getViewPagerFragment();
        // Each screen is refreshed only once its view exists.
        if (viewPagerFragment != null && viewPagerFragment.getView() != null) {
            // The pager's adapter is refreshed first, which can change the pages it offers, such
            // as the claims tab.
            viewPagerFragment.refreshAdapter();
        }

        ExpensesFragment expensesFragment = getExpensesFragment();
        if (expensesFragment != null && expensesFragment.getView() != null) {
            expensesFragment.refresh();
        }

        ClaimsFragment claimsFragment = getClaimsFragment();
        if (claimsFragment != null && claimsFragment.getView() != null) {
            // A claims page without a view is left for onFragmentResumed, which checks
            // mIsClaimsLoadPending.
            claimsFragment.refresh();
        } else {
            // The claims page is created by the pager later; it loads once it is resumed.
            mIsClaimsLoadPending = true;
        }

        // Rebuilds the menu once the screens have been told.
        invalidateOptionsMenu();
        // Consent is asked last, and only if the new environment asks for it.
        askUserConsentIfNeeded();
    }

    /**
     * Expenses added to a claim leave the expenses list.
     */
    private void onAddedTransactionToClaim(List<String> externalTransactionIds) {
        // A missing extra is ignored.
        if (externalTransactionIds != null) {
            // Removed from ExternalTransactionsStorage as well as from the shown list, so both
            // agree.
            ExternalTransactionsStorage.INSTANCE.remove(externalTransactionIds);

            ExpensesFragment expensesFragment = getExpensesFragment();
            if (expensesFragment != null) {
                for (String externalTransactionId : externalTransactionIds) {
                    // Each id is removed on its own, then the empty message is checked once.
                    expensesFragment.removeSyncedTransaction(externalTransactionId);
                }
                expensesFragment.updateEmptyMessage();
            }
        }
    }

    /**
     * Adds the points recorded by the location service to the track, and draws them on the map.
     */
    private void onUpdateMapTrack(Intent intent) {
        // Missing extras default to accuracy 0 and segment 0.
        List<GPSTrackPoint> points = intent.getParcelableArrayListExtra(LocationService.EXTRA_POINTS_LIST);
        float accuracy = intent.getFloatExtra(LocationService.EXTRA_ACCURACY, 0);
        int segmentId = intent.getIntExtra(LocationService.EXTRA_SEGMENT_ID, 0);

        // Points that arrive while no track is set are dropped, not buffered.
        if (points != null && mGPSTrack != null) {
            for (GPSTrackPoint point : points) {
                // Each point is added under the segment id sent by the location service.
                mGPSTrack.addPoint(segmentId, point);
            }

            ExpensesMapFragment mapFragment = (ExpensesMapFragment) getFragmentByTag(TAG_MAP);
            // Only a resumed map draws; the points are still added to mGPSTrack while it is not.
            if (mapFragment != null && mapFragment.isResumed()) {
                mapFragment.drawTrackInMap(segmentId, points, GeneralFunctionality.isGPSEnabled(this), accuracy);
            }
        }
    }

    private void onUpdateTitles() {
        ExpensesFragment expensesFragment = getExpensesFragment();
        // Only a resumed list reloads its titles.
        if (expensesFragment != null && expensesFragment.isResumed()) {
            expensesFragment.updateStringsFromTitles();
        }
        // The menu is invalidated so onPreparePanel sets the settings title again.
        invalidateOptionsMenu();
    }
}
