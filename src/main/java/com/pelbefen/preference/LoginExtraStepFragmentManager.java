/*
 * Runs the extra verification step of adding an account: it binds widgets from the fragment view
 * and the host activity, keeps the typed value in sync, and starts a verification task when the
 * user taps the button, presses Done on the keyboard or taps the snackbar action.
 * initializeManager fixes the setup order: views, titles, listeners, values built from any stored
 * account, then the back button. The task result comes back through checkAndUpdateStatus. On
 * success it saves the step statuses and opens the main activity; on failure it re-enables the
 * button. The shared state is extraStepValue, lastCalledAsyncTaskId and the single task in
 * mAsyncTask.
 */
package com.pelbefen.preference;

import android.accounts.Account;
import android.app.Activity;
import android.support.design.widget.CoordinatorLayout;
import android.support.design.widget.Snackbar;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.AutoCompleteTextView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ScrollView;
import android.widget.TextView;

import com.pelbefen.R;
import com.pelbefen.account.AccountAuthenticator;
import com.pelbefen.account.AccountSelector;
import com.pelbefen.account.AddAccountFragmentManagerBase;
import com.pelbefen.asynctask.LoginSetupAsyncTaskBase;
import com.pelbefen.interfaces.IAddAccount;
import com.pelbefen.security.SSLUtilities;
import com.pelbefen.util.DeviceInformationService;
import com.pelbefen.util.NotificationHelper;

import java.util.Date;

public class LoginExtraStepFragmentManager extends AddAccountFragmentManagerBase{
    public CoordinatorLayout coordinatorLayout;
    // Layout widgets
    public EditText extraStepEditText;
    public ImageView imageView;
    public View view;
    public ImageView imageViewTablet;
    public ImageView logoImageView;
    public TextView extraStepTextView;
    /**
     * Holds the last snackbar shown so hideSnackBar can dismiss it before a new one replaces it.
     */
    public Snackbar snackBar;
    public Button logInButton;
    public IAddAccount addAccountActivityManager;
    public AccountAuthenticator accountAuthenticator;
    public String url;
    /**
     * The three image resource ids come from the constructor and are applied by the matching
     * init*ImageView methods.
     */
    protected int topImageResourceId;
    protected int topImageTabletResourceId;
    protected int logoImageResourceId;
    private AccountSetupBase mSetupCallback;
    private ImageButton mBackButton;
    /**
     * Only one verification task is kept; checkExtraStep cancels it before starting a new one.
     */
    private LoginSetupAsyncTaskBase mAsyncTask;

    /**
     * Only stores collaborators and reads the webservice version; no widget is looked up here, so
     * initializeManager must run before the screen is usable.
     */
    public LoginExtraStepFragmentManager(
            Activity activity,
            View view,
            AccountSelector selector,
            AccountSetupBase setupCallback,
            IAddAccount addAccountActivityManager,
            String url,
            int topImageResourceId,
            int topImageTabletResourceId,
            int logoImageResourceId
    ) {
        this.activity = activity;
        this.view = view;
        this.topImageResourceId = topImageResourceId;
        this.topImageTabletResourceId = topImageTabletResourceId;
        this.logoImageResourceId = logoImageResourceId;

        // The authenticator reads the stored account, URL, credentials and last change date used
        // later in initializeValues and saveStepStatus.
        this.accountAuthenticator = new AccountAuthenticator(this.activity, selector);

        this.addAccountActivityManager = addAccountActivityManager;
        this.mSetupCallback = setupCallback;
        this.url = url;
        this.newCheckedWebserviceVersion = DynamicPreference.getWebserviceVersion(activity);
    }

    /**
     * Inicializar los modulos principales.
     */
    @Override
    public void initializeManager() {
        this.prefManager = new CommonPreferenceManager(this.activity);
        // initializeViews must come first because every later step, including
        // addBackButtonListener's use of mBackButton, works on the widgets it finds.
        initializeViews();
        updateViews();
        addListeners();
        initializeValues();
        addBackButtonListener();
    }

    /**
     * Inicializar las vistas de la pantalla.
     */
    @Override
    public void initializeViews() {
        // The edit text, title and top image come from the fragment view; the button, coordinator,
        // tablet image, logo, scroll view and back button come from the host activity's layout.
        initExtraStepEditText();
        this.extraStepTextView = (TextView) this.view.findViewById(R.id.extraStepTextView);
        this.logInButton = (Button) this.activity.findViewById(R.id.continueButton);
        initImageView();
        initImageViewTablet();
        initLogoImageView();
        this.coordinatorLayout = (CoordinatorLayout) this.activity.findViewById(R.id.coordinatorLayout);
        initScrollView();
        initBackButton();
    }

    /**
     * Formatear los modulos de datos.
     */
    @Override
    public void initializeValues() {
        // If an account is already stored under the fixed key, its URL replaces the one given to
        // the constructor, and its username, client and password are set on the webservice extra;
        // with no stored account the constructor URL is used and no credentials are set.
        Account previousAccount = this.accountAuthenticator.getAccount("UNIT4");

        if (previousAccount != null) {
            this.url = this.accountAuthenticator.getUrl("UNIT4");
        }
        if (this.mSetupCallback != null) {
            this.webserviceExtra = this.mSetupCallback.createWebserviceExtra(this.activity,
                    this.url, this.mSetupCallback.getWebserviceNamespace(this.activity), "");
            if (previousAccount != null) {
                this.webserviceExtra.setCredentials(
                        this.accountAuthenticator.getUsername("UNIT4"),
                        this.accountAuthenticator.getClient("UNIT4"),
                        this.accountAuthenticator.getPassword("UNIT4")
                );
            }
        }
        // Resetting the counter means the first checkExtraStep issues task id 1.
        this.lastCalledAsyncTaskId = 0;
        this.prefManager = new CommonPreferenceManager(this.activity);
    }

    @Override
    public TextWatcher createTextWatcher() {
        return new TextWatcher() {
            // Guards against re-entry if anything triggered by readFields edits the text while
            // afterTextChanged is still running.
            private boolean editingText = false;

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void afterTextChanged(Editable s) {
                // Evitar llamadas reentrantes mientras se procesa el texto
                if (!editingText) {
                    editingText = true;
                    readFields();
                    editingText = false;
                }
            }
        };
    }

    /**
     * Crear TextWatchers para activar el click en botón, grabar el texto en alguna variable, etc.
     */
    @Override
    public void addTextListeners() {
        if (this.extraStepEditText != null) {
            // Each call attaches a new watcher, so calling this twice would make readFields run
            // twice per edit.
            this.extraStepEditText.addTextChangedListener(createTextWatcher());
        }
    }

    /**
     * Crear listener para el boton principal.
     */
    @Override
    public void addLogInButtonListener() {
        if (this.logInButton != null) {
            this.logInButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // The keyboard is closed before verification starts.
                    closeKeyboard(extraStepEditText);
                    verifyStep();
                }
            });
        }
    }

    /**
     * Left empty, so the field contents never enable or disable the button; only
     * launchCheckProcess and updateStatusScreen change its state.
     */
    @Override
    public void updateLogInButtonAvailability() {

    }

    /**
     * Actualizar el texto del botón principal.
     */
    @Override
    public void updateLogInButtonText() {
        if (this.logInButton != null) {
            // Uses title id 152, the same text getMainActionText gives the snackbar action.
            this.logInButton.setText(DynamicPreference.getTitle(this.activity, 152));
        }
    }

    /**
     * Actualizar textos en la vista.
     */
    @Override
    public void updateTitles() {
        updateLogInButtonText();
        if (this.extraStepTextView != null && this.mSetupCallback != null) {
            this.extraStepTextView.setText(this.mSetupCallback.getExtraStepTitle(this.activity));
        }
    }

    /**
     * Leer todos los campos de texto y quardarlos en el modulo de datos.
     */
    @Override
    public void readFields() {
        if (this.extraStepEditText != null) {
            // The value goes into the inherited extraStepValue field, which saveStepStatus later
            // writes to preferences.
            this.extraStepValue = this.extraStepEditText.getText().toString();
        }
    }

    /**
     * Lanzar el proceso de comprobación del paso extra.
     */
    @Override
    public void verifyStep() {
        // Shared entry point for the button, the keyboard Done action and the snackbar action.
        launchCheckProcess();
    }

    /**
     * Mostrar SnackBar con el texto indicado.
     *
     * @param message texto a mostrar.
     * @param type tipo de color de fondo.
     */
    @Override
    public void showSnackBar(String message, NotificationHelper.SnackBarColor type) {
        // Any visible snackbar is dismissed first, so at most one stays on screen.
        hideSnackBar();
        this.snackBar = NotificationHelper.createSnackBar(
                this.coordinatorLayout,
                message,
                false,
                type,
                getMainActionText(),
                new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // The snackbar action retries the same verification as the button.
                        verifyStep();
                    }
                }
        );
        this.snackBar.show();
    }

    /**
     * Esconder SnackBar.
     */
    @Override
    public void hideSnackBar() {
        if (this.snackBar != null) {
            this.snackBar.dismiss();
        }
    }

    /**
     * These overrides are empty because this screen only performs the extra step.
     */
    @Override
    public void hideViews() {

    }

    @Override
    public void doGetHybridFlowSettingsRequest(boolean ignoreFirstStep) {

    }

    @Override
    public void onGetIDSParametersFinished(Object results) {

    }

    @Override
    public void onGetHybridFlowSettingsFinished(Object results) {

    }

    @Override
    public void saveAccount() {

    }

    @Override
    public void startCredentialsVerification() {

    }

    /**
     * Comprobar el estatus y grabar todas las preferencias y mostrar mensaje de error en SnackBar.
     *
     * @param successMessage mensaje de éxito devuelta por el servidor.
     */
    @Override
    public void checkAndUpdateStatus(String successMessage) {
        // getStatus turns the server message into a status code, checkResultAndShowFeedback may
        // change a 0 into a 1 and shows feedback, and updateStatusScreen then saves and navigates
        // or re-enables the button.
        updateStatusScreen(
                checkResultAndShowFeedback(successMessage, getStatus(successMessage))
        );
    }

    @Override
    public void onFirstStepVerificationFinished() {

    }

    @Override
    public void clearTokens() {

    }

    protected void saveStepStatus() {
        // The last change date is written only when the authenticator returns one, while the extra
        // step value is saved whenever a preference manager exists.
        Date lastChangeDate = this.accountAuthenticator.getLastChangeDate("UNIT4");

        if (this.prefManager != null) {
            if (lastChangeDate != null) {
                this.prefManager.setCurrentAccountLastChangeDate(lastChangeDate);
            }
            this.prefManager.setExtraStepValue(this.extraStepValue);
        }
    }

    /**
     * Status 0 passes the device check only if no diagnostic settings exist, rooted devices are
     * allowed, or the device is not rooted; for example, 0 on a rooted device with
     * allowRootedDevices false returns 1 with a negative snackbar, so the button is re-enabled
     * instead of navigating. Status 1 shows the server error, and other values are returned
     * unchanged.
     */
    protected int checkResultAndShowFeedback(String message, int status) {
        switch (status) {
            case 0:
                if(SSLUtilities.TEMPORAL_MOBILE_DIAGNOSTIC != null) {
                    int error = -1;
                    int messageId = -1;
                    // COMPROBACION DE JAILBREAK/ROOT
                    if (!SSLUtilities.TEMPORAL_MOBILE_DIAGNOSTIC.allowRootedDevices &&
                            DeviceInformationService.isDeviceRooted(this.activity.getApplicationContext())) {
                        error = 103;
                        messageId = 128;
                    }
                    // error keeps its initial value of -1 unless the root check matched, so this
                    // branch runs only for a rooted device that is not allowed.
                    if (error > 0) {
                        status = 1;
                        showSnackBar(
                                DynamicPreference.getTitle(this.activity,
                                        messageId),
                                NotificationHelper.SnackBarColor.NEGATIVE);
                    }
                }
                break;
            case 1:
                manageErrorSnackBar(message);
                break;
            default:
                break;
        }

        return status;
    }

    private void initBackButton() {
        this.mBackButton = (ImageButton) this.activity.findViewById(R.id.backButton);

        if (this.mBackButton != null) {
            // The back button is made visible and enabled here; its click handler is attached
            // later by addBackButtonListener.
            this.mBackButton.setVisibility(View.VISIBLE);
            this.mBackButton.setEnabled(true);
        }
    }

    private void initScrollView() {
        ScrollView scrollView = (ScrollView) this.activity.findViewById(R.id.preferenceAccountSetupScrollView);
        if (scrollView != null) {
            scrollView.setSmoothScrollingEnabled(true);
        }
    }

    private void launchCheckProcess() {
        if (this.logInButton != null) {
            // The button is disabled so the check cannot be submitted again; updateStatusScreen
            // re-enables it only when the result is not 0.
            this.logInButton.setEnabled(false);
        }
        // The fields are read again so the check uses the current text even if no watcher fired.
        readFields();
        checkExtraStep();
    }

    private void checkExtraStep() {
        // Llamar al task set servicio
        if (this.mAsyncTask != null) {
            // The previous task is cancelled, and the counter is incremented so each new task
            // receives its own id.
            this.mAsyncTask.cancel(true);
        }
        this.mAsyncTask = null;
        this.lastCalledAsyncTaskId++;
        this.mAsyncTask = this.mSetupCallback.createAsyncTask(this.activity, this,
                2,
                false, this.lastCalledAsyncTaskId);

        // The check is marked as in progress before the task runs.
        this.isChecking = true;
        if (this.mAsyncTask != null) {
            this.mAsyncTask.execute();
        }
    }

    private void updateStatusScreen(int status) {
        if (status == 0) {
            // On success the first, second and extra step statuses are saved in that order before
            // navigation.
            saveFirstStepStatus();
            saveSecondStepStatus();
            saveStepStatus();
            navigateToMainActivity();
        } else {
            if (this.logInButton != null) {
                this.logInButton.setEnabled(true);
            }
        }
    }

    private void updateViews() {
        updateLogInButtonAvailability();
        updateTitles();
    }

    private void addListeners() {
        addTextListeners();
        addLogInButtonListener();
    }

    // ******
    // AUXILIARY METHODS
    // ******

    private String getMainActionText() {
        return DynamicPreference.getTitle(this.activity, 152);
    }

    private void initExtraStepEditText() {
        // The cast requires the layout widget to be an AutoCompleteTextView, otherwise a
        // ClassCastException is thrown.
        this.extraStepEditText = (AutoCompleteTextView) this.view.findViewById(R.id.extraStepEditText);
        if (this.extraStepEditText != null) {
            this.extraStepEditText.setOnEditorActionListener(new TextView.OnEditorActionListener() {
                @Override
                public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                    boolean toBeConsumed = false;
                    // Only the Done action is consumed; any other action returns false and keeps
                    // its default handling.
                    if (actionId == EditorInfo.IME_ACTION_DONE) {
                        closeKeyboard(extraStepEditText);
                        verifyStep();
                        toBeConsumed = true;
                    }
                    return toBeConsumed;
                }
            });
        }
    }

    private void initImageView() {
        this.imageView = (ImageView) this.view.findViewById(R.id.imageView);
        if (this.imageView != null) {
            this.imageView.setImageResource(this.topImageResourceId);
        }
    }

    private void initImageViewTablet() {
        this.imageViewTablet = (ImageView) this.activity.findViewById(R.id.imageViewTablet);
        if (this.imageViewTablet != null) {
            this.imageViewTablet.setImageResource(this.topImageTabletResourceId);
        }
    }

    private void initLogoImageView() {
        this.logoImageView = (ImageView) this.activity.findViewById(R.id.logoImage);
        if (this.logoImageView != null) {
            this.logoImageView.setImageResource(this.logoImageResourceId);
        }
    }

    private void addBackButtonListener() {
        if (this.mBackButton != null) {
            this.mBackButton.setOnClickListener(new View.OnClickListener(){
                @Override
                public void onClick(View v) {
                    // Back delegates to the activity's own back handling.
                    activity.onBackPressed();
                }
            });
        }
    }
}
