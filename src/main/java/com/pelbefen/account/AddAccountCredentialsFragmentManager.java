package com.pelbefen.account;

import android.app.Activity;
import android.support.design.widget.CoordinatorLayout;
import android.support.design.widget.Snackbar;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.View;
import android.view.WindowManager;
import android.view.inputmethod.EditorInfo;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ScrollView;
import android.widget.TextView;

import com.pelbefen.R;
import com.pelbefen.preference.CommonPreferenceManager;
import com.pelbefen.preference.DynamicPreference;
import com.pelbefen.util.NotificationHelper;

/**
 * AddAccountCredentialsFragmentManager is an abstract class that defines base behaviors and
 * generic definitions to AddAccountCredentials manager classes for a setup screen that used
 * credentials to setup accounts.
 */
public abstract class AddAccountCredentialsFragmentManager extends AddAccountFragmentManagerBase {

    /**
     * Stays null when the layout has no continueButton, and every use of it checks for null first.
     */
    protected Button logInButton;

    protected EditText editTextUsername;
    protected EditText editTextClient;
    protected EditText editTextPassword;

    protected ImageView imageView;
    protected ImageView imageViewTablet;
    protected ImageView logoImageView;

    protected String url;
    protected String username;
    protected String client;
    protected String password;
    protected String refreshToken;
    protected AccountSelector selector;
    protected int topImageResourceId;
    protected int topImageTabletResourceId;
    protected int logoImageResourceId;

    private Snackbar mSnackBar;
    private CoordinatorLayout mCoordinatorLayout;
    private TextView mTextViewUsername;
    private TextView mTextViewClient;
    private TextView mTextViewPassword;
    private TextView mCredentialsLabel;
    private TextView mTextViewCopyrightText;
    private TextView mTextViewCopyrightLink;
    private TextView mTextViewPrivacyPolicy;

    /**
     * Create a AddAccountCredentialsFragmentManager instance.
     *
     * @param activity - activity instance.
     * @param view - view instance.
     * @param selector - Account Selector instance.
     * @param topImageResourceId - ID of the resource of the top image of the setup screen.
     * @param topImageTabletResourceId - ID of the resource of the top image of the setup screen for table version.
     * @param logoImageResourceId - ID of the resource of the logo of the setup screen.
     */
    public AddAccountCredentialsFragmentManager(Activity activity, View view, AccountSelector selector,
                                                int topImageResourceId, int topImageTabletResourceId,
                                                int logoImageResourceId) {
        // Fields are assigned before the authenticator is built, because it takes this.activity
        // and this.selector, which would still be null otherwise.
        this.activity = activity;
        this.selector = selector;
        this.view = view;
        this.topImageResourceId = topImageResourceId;
        this.topImageTabletResourceId = topImageTabletResourceId;
        this.logoImageResourceId = logoImageResourceId;

        this.accountAuthenticator = new AccountAuthenticator(this.activity, this.selector);
        // Needs accountAuthenticator, so it must come after the line above; url is read once here
        // and reused by every saveAccount call.
        this.url = getUrlFromAccount();
    }

    /**
     * Initialize the manager.
     */
    @Override
    public void initializeManager() {
        prefManager = new CommonPreferenceManager(activity);
        // Reset on each initialization so an earlier verification's task id is not taken for the
        // current one.
        lastCalledAsyncTaskId = 0;
        mSnackBar = null;

        // Order matters: the views must be looked up before they are updated, before listeners go
        // on them, and before values are filled in.
        initializeViews();
        updateViews();
        addListeners();
        // Runs after addListeners, so the setText calls below fire the text watchers, which read
        // the fields and refresh the Log In button.
        initializeValues();
    }

    /**
     * Read the information entered in the view.
     */
    @Override
    public void readFields() {
        // Each field is read only when its view exists, so a missing view leaves the earlier
        // value, possibly null, in place.
        if (editTextUsername != null) {
            username = editTextUsername.getText().toString();
        }

        if (editTextClient != null) {
            client = editTextClient.getText().toString();
        }

        if (editTextPassword != null) {
            password = editTextPassword.getText().toString();
        }
    }

    /**
     * Initialize the main views used in this fragment.
     */
    @Override
    public void initializeViews() {
        mCoordinatorLayout = (CoordinatorLayout) activity.findViewById(R.id.coordinatorLayout);

        ScrollView svMain = (ScrollView) activity.findViewById(R.id.scrollView);
        if (svMain != null) {
            svMain.setSmoothScrollingEnabled(true);
        }

        initEditTextUsername();
        initEditTextClient();
        initEditTextPassword();
        initTextViews();
        hideCopyright();
        initImageView();
        initImageViewTablet();
        initLogoImageView();

        logInButton = (Button)activity.findViewById(R.id.continueButton);
    }

    /**
     * Create a generic TextWatcher to be used as a listener of the credential fields' text changes.
     *
     * @return                                      Text Watcher Created
     */
    @Override
    public TextWatcher createTextWatcher() {
        return new TextWatcher() {
            // Guards afterTextChanged against running again while it is already running for the
            // same watcher.
            private boolean editingText = false;
            private String oldUsername;

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
                // Every watcher takes a snapshot of the username before the change, whichever
                // field it is attached to.
                oldUsername = editTextUsername.getText().toString();
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                String clientText = editTextClient.getText().toString();

                // Forces the client field to upper case; for example "abc" becomes "ABC", with the
                // cursor moved to the end. The setText call fires the watchers again, but the
                // second pass finds the text already upper case and stops.
                if (!clientText.toUpperCase().equals(clientText)){
                    editTextClient.setText(clientText.toUpperCase());
                    editTextClient.setSelection(editTextClient.getText().toString().length());
                }

                String newValue = editTextUsername.getText().toString();

                // The new username only becomes the snapshot; nothing else reacts to the change.
                if (!newValue.equals(oldUsername)) {
                    oldUsername = newValue;

                }
            }

            @Override
            public void afterTextChanged(Editable editable) {
                if (!editingText) {
                    editingText = true;

                    readFields();
                    updateLogInButtonAvailability();

                    editingText = false;
                }
            }
        };
    }

    /**
     * Add listeners to read the field editTextUsername, editTextClient and editTextPassword.
     */
    @Override
    public void addTextListeners() {
        if (editTextUsername != null) {
            // Each field gets its own watcher, so each has its own editingText flag and username
            // snapshot.
            editTextUsername.addTextChangedListener(createTextWatcher());
        }

        if (editTextClient != null) {
            editTextClient.addTextChangedListener(createTextWatcher());
        }

        if (editTextPassword != null) {
            editTextPassword.addTextChangedListener(createTextWatcher());
        }
    }

    /**
     * Update the availability of the "Log In" button.
     */
    @Override
    public void updateLogInButtonAvailability() {
        if (logInButton != null) {
            // The button is enabled only when both username and password have been read and are
            // not empty.
            logInButton.setEnabled(username != null && !username.isEmpty()
                    && password != null && !password.isEmpty());
        }
    }

    /**
     * Update Log In Button text
     */
    @Override
    public void updateLogInButtonText() {
        // Update Log In Button text
        if (logInButton != null) {
            // The titles here and in updateTitles come from DynamicPreference by fixed numeric
            // ids.
            logInButton.setText(DynamicPreference.getTitle(activity, 61));
        }
    }

    /**
     * Update all text views in the view.
     */
    @Override
    public void updateTitles() {
        updateLogInButtonText();

        updateTextView(mCredentialsLabel, DynamicPreference.getTitle(activity, 154));
        updateTextView(mTextViewUsername, DynamicPreference.getTitle(activity, 72));
        updateTextView(mTextViewClient, DynamicPreference.getTitle(activity, 73));
        updateTextView(mTextViewPassword, DynamicPreference.getTitle(activity, 74));
    }

    /**
     * Responsible to verify if all fields were correctly filled in and, based on the verification,
     * save the information and continue to the next step.
     */
    @Override
    public void verifyStep() {
        if (editTextUsername != null) {
            closeKeyboard(editTextUsername);
        }

        if (editTextClient != null) {
            closeKeyboard(editTextClient);
        }

        if (editTextPassword != null) {
            closeKeyboard(editTextPassword);
        }

        // Fields are read again right before saving, so text typed after the last watcher call is
        // still stored.
        readFields();
        // saveAccount finishes the activity, so nothing should be placed after this call.
        saveAccount();
    }

    /**
     * Show a SnackBar in the main view, with the specific message and background color.
     *
     * @param str           Message that apears on the SnackBar
     * @param backgroundColor       Background Color of the SnackBar
     */
    @Override
    public void showSnackBar(String str, NotificationHelper.SnackBarColor backgroundColor) {
        // Dismisses any Snackbar already showing, so at most one is shown at a time.
        hideSnackBar();

        if (str == null) {
            // A null message becomes an empty string before it reaches the Snackbar.
            str = "";
        }

        mSnackBar = NotificationHelper.createSnackBar(
                mCoordinatorLayout,
                str,
                false,
                backgroundColor,
                getMainActionText(),
                new View.OnClickListener() {

                    @Override
                    public void onClick(View view) {
                        // The Snackbar action repeats the whole step: it closes the keyboards,
                        // reads the fields and saves.
                        verifyStep();
                    }

                });

        mSnackBar.show();
    }

    /**
     * Hide the current Snack bar being shown.
     */
    @Override
    public void hideSnackBar() {
        if (mSnackBar != null) {
            mSnackBar.dismiss();
        }
    }

    /**
     * Load and set values and status to the fields in the registration step.
     */
    @Override
    public void initializeValues() {
        // Stored values are loaded only when a "UNIT4" account exists; otherwise the fields get
        // the current member values, which may be null.
        android.accounts.Account acc = accountAuthenticator.getAccount("UNIT4");

        if (acc != null) {
            username = accountAuthenticator.getUsername("UNIT4");
        }

        if (editTextUsername != null) {
            // setText fires the watchers, so username and the other fields are read back right
            // away.
            editTextUsername.setText(username);
        }

        if (acc != null) {
            client = accountAuthenticator.getClient("UNIT4");
        }

        if (editTextClient != null) {
            editTextClient.setText(client);
        }

        if (acc != null) {
            password = accountAuthenticator.getPassword("UNIT4");
        }

        if (editTextPassword != null) {
            editTextPassword.setText(password);
        }
    }

    /**
     * Save the account information using the AccountAuthenticator class, or update it if an account
     * already exists, and then finish the activity.
     *
     * @see AccountAuthenticator
     * @see AccountAuthenticator#addNewAccount(String, String, String, String, String, String, String, String, String)
     * @see AccountAuthenticator#updateAccount(String, String, String, String, String, String, String, String, String)
     */
    @Override
    public void saveAccount() {
        // One account under the fixed name "UNIT4": it is updated if present, otherwise created.
        // Both paths then finish the activity.
        android.accounts.Account acc = accountAuthenticator.getAccount("UNIT4");

        if (acc != null) {
            // The user type is always "userTypeStandard"; accessToken, code and refreshToken come
            // from the base class and may be null.
            accountAuthenticator.updateAccount("UNIT4", url, username, client, password,
                    "userTypeStandard", accessToken, code, refreshToken);
            activity.finish();
        } else {
            accountAuthenticator.addNewAccount("UNIT4", url, username, client, password,
                    "userTypeStandard", accessToken, code, refreshToken);
            activity.finish();
        }
    }

    /**
     * Retrieve the url from the account already saved.
     *
     * @return  url string, returned from the account.
     */
    protected String getUrlFromAccount() {
        // Get url from account configuration
        return this.accountAuthenticator.getUrl("UNIT4");
    }

    /**
     * Add the "Log In" button tap listener to verify the step when it is tapped.
     */
    @Override
    public void addLogInButtonListener() {
        if (logInButton != null) {
            logInButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    verifyStep();
                }
            });
        }
    }

    private void updateTextView(TextView textView, String text) {
        if (textView != null) {
            textView.setText(text);
        }
    }

    private void updateViews() {
        updateLogInButtonText();
        updateLogInButtonAvailability();
        updateTitles();
        hideCopyright();
    }

    private void addListeners() {
        addLogInButtonListener();
        addTextListeners();
    }

    private String getMainActionText() {
        return DynamicPreference.getTitle(activity, 152);
    }

    private void hideCopyright() {
        if (mTextViewCopyrightText != null) {
            mTextViewCopyrightText.setVisibility(View.GONE);
        }
        if (mTextViewCopyrightLink != null) {
            mTextViewCopyrightLink.setVisibility(View.GONE);
        }
        if (mTextViewPrivacyPolicy != null) {
            mTextViewPrivacyPolicy.setVisibility(View.GONE);
        }
    }

    private void initImageView() {
        // The top image and text labels are searched in the fragment view, while the tablet image
        // and logo are searched in the activity.
        this.imageView = (ImageView) view.findViewById(R.id.imageView);
        if (imageView != null) {
            imageView.setImageResource(topImageResourceId);
        }
    }

    private void initImageViewTablet() {
        this.imageViewTablet = (ImageView) activity.findViewById(R.id.imageViewTablet);
        if (imageViewTablet != null) {
            imageViewTablet.setImageResource(topImageTabletResourceId);
        }
    }

    private void initLogoImageView() {
        this.logoImageView = (ImageView) activity.findViewById(R.id.logoImage);
        if (logoImageView != null) {
            logoImageView.setImageResource(logoImageResourceId);
        }
    }

    private void initEditTextUsername() {
        editTextUsername = (EditText) view.findViewById(R.id.usernameEditText);
        if (editTextUsername != null) {
            editTextUsername.setOnEditorActionListener(new TextView.OnEditorActionListener() {
                @Override
                public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                    if (actionId == EditorInfo.IME_ACTION_NEXT) {
                        // Keeps the keyboard visible only when the focus actually moved to the
                        // client field. This assumes editTextClient exists.
                        if (editTextClient.requestFocus()) {
                            activity.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_VISIBLE);
                        }
                        // Returning true consumes NEXT, so the default focus move does not also
                        // run.
                        return true;
                    }

                    return false;
                }
            });
        }
    }

    private void initEditTextClient() {
        editTextClient = (EditText) view.findViewById(R.id.clientEditText);
        if (editTextClient != null) {
            editTextClient.setOnEditorActionListener(new TextView.OnEditorActionListener() {
                @Override
                public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                    if (actionId == EditorInfo.IME_ACTION_NEXT) {
                        // Same focus step as for the username field, here moving on to the
                        // password field.
                        if (editTextPassword.requestFocus()) {
                            activity.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_VISIBLE);
                        }
                        return true;
                    }

                    return false;
                }
            });
        }
    }

    private void initEditTextPassword() {
        editTextPassword = (EditText) view.findViewById(R.id.passwordEditText);

        if (editTextPassword != null) {
            editTextPassword.setOnEditorActionListener(new TextView.OnEditorActionListener() {
                @Override
                public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                    if (actionId == EditorInfo.IME_ACTION_DONE) {
                        // DONE on the password field submits the form just like the Log In button.
                        closeKeyboard(editTextPassword);
                        verifyStep();
                        return true;
                    }

                    return false;

                }
            });
        }
    }

    private void initTextViews() {
        mTextViewUsername = (TextView)view.findViewById(R.id.usernameTextView);
        mTextViewClient = (TextView)view.findViewById(R.id.clientTextView);
        mTextViewPassword = (TextView)view.findViewById(R.id.passwordTextView);

        mCredentialsLabel = (TextView)view.findViewById(R.id.credentialsTextView);

        mTextViewCopyrightText = (TextView)activity.findViewById(R.id.copyrightText);
        mTextViewCopyrightLink = (TextView)activity.findViewById(R.id.copyrightLink);
        mTextViewPrivacyPolicy = (TextView)activity.findViewById(R.id.privacyPolicyLink);
    }
}
