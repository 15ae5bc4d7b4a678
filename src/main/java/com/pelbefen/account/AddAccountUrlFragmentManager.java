/*
 * Drives the add-account URL screen. It looks up the screen's views and fills the URL field from
 * the stored default account. It offers the URLs of existing accounts as autocomplete suggestions
 * and enables the continue button from WebserviceTransport.isValidUrl on the typed URL. A text
 * watcher fixes protocol prefixes as the user types and copies the text into the shared url field,
 * which verifyStep saves to the default account before asking the activity manager to move to the
 * credentials screen. initializeManager must run once after construction, since until then the
 * view fields are null. Subclasses implement the abstract callbacks.
 */
package com.pelbefen.account;

import android.accounts.Account;
import android.app.Activity;
import android.content.Intent;
import android.graphics.Paint;
import android.net.Uri;
import android.support.design.widget.CoordinatorLayout;
import android.support.design.widget.Snackbar;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.ArrayAdapter;
import android.widget.AutoCompleteTextView;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ScrollView;
import android.widget.TextView;

import com.pelbefen.R;
import com.pelbefen.interfaces.IAddAccount;
import com.pelbefen.interfaces.ILoginUrlFragmentManager;
import com.pelbefen.preference.CommonPreferenceManager;
import com.pelbefen.preference.DynamicPreference;
import com.pelbefen.preference.screen.AboutActivityThirdPartyLicenses;
import com.pelbefen.util.NotificationHelper;
import com.pelbefen.webservice.WebserviceTransport;

import java.util.HashSet;
import java.util.Set;

public abstract class AddAccountUrlFragmentManager extends AddAccountFragmentManagerBase implements ILoginUrlFragmentManager {
    /**
     * Last URL read from the field. It starts empty in initializeManager and may be replaced by
     * the stored account URL; saveAccount stores it and the button check validates it.
     */
    public String url;

    public CoordinatorLayout coordinatorLayout;
    public ImageView imageView;
    public ImageView imageViewTablet;
    public ImageView logoImageView;

    public AutoCompleteTextView urlEditText;

    public Button logInButton;
    public TextView urlLabel;
    public TextView copyrightTextView;
    public TextView copyrightLinkTextView;
    public TextView privacyPolicyLinkTextView;

    public Snackbar snackBar;

    public AccountSelector selector;
    public IAddAccount addAccountActivityManager;
    protected int topImageResourceId;
    protected int topImageTabletResourceId;
    protected int logoImageResourceId;

    private final String sSYMBOLS = "://";
    private final String sHTTPS = "https";
    public final String HTTPS_PROTOCOL = sHTTPS + sSYMBOLS;

    public AddAccountUrlFragmentManager(Activity activity,
                                        View view,
                                        AccountSelector selector,
                                        IAddAccount addAccountActivityManager,
                                        int topImageResourceId,
                                        int topImageTabletResourceId,
                                        int logoImageResourceId) {
        this.activity = activity;
        this.view = view;
        this.topImageResourceId = topImageResourceId;
        this.topImageTabletResourceId = topImageTabletResourceId;
        this.logoImageResourceId = logoImageResourceId;

        // Created in the constructor; initializeValues, saveAccount and updateSuggestedURLs use it
        // for every read and write of stored accounts.
        accountAuthenticator = new AccountAuthenticator(this.activity, selector);
        this.selector = selector;
        this.addAccountActivityManager = addAccountActivityManager;
    }

    /**
     * Order matters here. The view lookups must run before updateViews and addListeners, which
     * skip any view that is still null. The watcher is attached before initializeValues sets the
     * field text, so that setText passes through the watcher, which re-reads url and updates the
     * button state for the stored URL.
     */
    public void initializeManager() {
        this.url = "";

        prefManager = new CommonPreferenceManager(activity);
        lastCalledAsyncTaskId = 0;

        snackBar = null;

        initializeViews();
        updateViews();
        addListeners();
        initializeValues();
    }

    /**
     * Dismisses any current snackbar first so only the newest one is shown. Its action reruns
     * verifyStep, which saves and moves on without re-reading the field.
     */
    public void showSnackBar(String message, NotificationHelper.SnackBarColor snackBarColor) {
        hideSnackBar();

        snackBar = NotificationHelper.createSnackBar(coordinatorLayout, message, false,
                snackBarColor, getMainActionText(), new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        verifyStep();
                    }
                });

        snackBar.show();
    }

    private String getMainActionText() {
        return DynamicPreference.getTitle(activity, 108);
    }

    @Override
    public void hideSnackBar() {
        // snackBar is null until showSnackBar has run once.
        if (null != snackBar) {
            snackBar.dismiss();
        }
    }

    public void readFields() {
        // Without the field, url keeps its previous value.
        if (urlEditText != null) {
            url = urlEditText.getText().toString();
        }
    }

    public void initializeViews() {
        initUrlEditText();
        initTextViews();

        //log in
        logInButton = (Button) activity.findViewById(R.id.continueButton);

        initImageView();
        initImageViewTablet();
        initLogoImageView();

        coordinatorLayout = (CoordinatorLayout) activity.findViewById(R.id.coordinatorLayout);

        ScrollView scrollView = (ScrollView) activity.findViewById(R.id.preferenceAccountSetupScrollView);
        if (scrollView != null) {
            scrollView.setSmoothScrollingEnabled(true);
        }
    }

    public void initializeValues() {
        // When no default account exists, url stays the empty string set by initializeManager, and
        // the field is set to empty.
        boolean isCurrentAccountDefined = accountAuthenticator.getAccount(AddAccountHelper.DEFAULT_ACCOUNT_NAME) != null;

        if (isCurrentAccountDefined) {
            url = accountAuthenticator.getUrl(AddAccountHelper.DEFAULT_ACCOUNT_NAME);
        }

        if (urlEditText != null) {
            urlEditText.setText(url);
        }
    }

    // Listeners creators
    public TextWatcher createTextWatcher() {
        return new TextWatcher() {
            // Text before the current edit. afterTextChanged compares against it so normalization
            // runs only when the text got longer, which lets the user backspace over "://" without
            // it being added back.
            private String oldText;
            // Reentrancy guard: setText below fires this watcher again, and the flag makes that
            // nested call do nothing.
            private boolean editingText = false;

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {}

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
                oldText = s.toString();
            }

            @Override
            public void afterTextChanged(Editable urlEditable) {
                if (!editingText) {
                    editingText = true;
                    if (urlEditText.getText().length() > oldText.length()) {
                        String currentText = urlEditText.getText().toString();
                        String newText = getUrlWithProperProtocol(currentText);
                        if (!newText.equals(currentText)) {
                            urlEditText.setText(newText);
                            urlEditText.setSelection(newText.length());
                        }
                    }
                    // Runs for every edit, deletions included, so url and the button state follow
                    // the field.
                    readFields();
                    updateLogInButtonAvailability();
                    editingText = false;
                }
            }
        };
    }

    public void addTextListeners() {
        if (urlEditText != null) {
            urlEditText.addTextChangedListener(createTextWatcher());
        }
    }

    // Button listeners
    public void addLogInButtonListener() {
        if (logInButton != null) {
            logInButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // The keyboard is closed before reading and moving on. The button can only be
                    // clicked when updateLogInButtonAvailability accepted url.
                    closeKeyboard(urlEditText);

                    readFields();
                    verifyStep();
                }
            });
        }
    }

    /**
     * Used by the button, the IME Done action and the snackbar action. The snackbar path does not
     * call readFields first, so it saves whatever url the watcher last read. The button is not
     * consulted here, so an invalid url can still be saved from that path.
     */
    public void verifyStep() {
        // The account is saved before navigation, so the stored default account already holds the
        // new URL when the credentials screen is requested.
        saveAccount();

        addAccountActivityManager.moveToCredentialsScreen();
    }

    // Buttons update
    public void updateLogInButtonAvailability() {
        if (logInButton != null) {
            // The enabled state depends on the last value read into url, not on the field text
            // directly.
            logInButton.setEnabled(WebserviceTransport.isValidUrl(url));
        }
    }

    public void updateLogInButtonText() {
        if (logInButton != null) {
            logInButton.setText(DynamicPreference.getTitle(activity, 108));
        }
    }

    public void updateTitles() {
        updateLogInButtonText();
        updateTextView(urlLabel, DynamicPreference.getTitle(activity, 115));
        updateTextView(copyrightTextView, String.format(activity.getString(R.string.copyright),
                2021));
        updateTextView(copyrightLinkTextView);
        updateTextView(privacyPolicyLinkTextView);
    }

    public void saveAccount() {
        boolean isCurrentAccountDefined = accountAuthenticator.getAccount(AddAccountHelper.DEFAULT_ACCOUNT_NAME) != null;

        // An existing default account keeps its stored username, client and password; only the URL
        // is replaced.
        if (isCurrentAccountDefined) {
            accountAuthenticator.updateAccount(
                    AddAccountHelper.DEFAULT_ACCOUNT_NAME,
                    url,
                    accountAuthenticator.getUsername(AddAccountHelper.DEFAULT_ACCOUNT_NAME),
                    accountAuthenticator.getClient(AddAccountHelper.DEFAULT_ACCOUNT_NAME),
                    accountAuthenticator.getPassword(AddAccountHelper.DEFAULT_ACCOUNT_NAME),
                    "userTypeStandard"
            );
        } else {
            // A new default account starts with empty username, client and password.
            accountAuthenticator.addNewAccount(
                    AddAccountHelper.DEFAULT_ACCOUNT_NAME,
                    url,
                    "",
                    "",
                    "",
                    "userTypeStandard"
            );
        }
    }

    private void initImageView() {
        imageView = (ImageView) view.findViewById(R.id.imageView);

        if (imageView != null) {
            imageView.setImageResource(topImageResourceId);
        }
    }

    private void initImageViewTablet() {
        imageViewTablet = (ImageView) activity.findViewById(R.id.imageViewTablet);

        if (imageViewTablet != null) {
            imageViewTablet.setImageResource(topImageTabletResourceId);
        }
    }

    private void initLogoImageView() {
        logoImageView = (ImageView) activity.findViewById(R.id.logoImage);
        if (logoImageView != null) {
            logoImageView.setImageResource(logoImageResourceId);
        }
    }

    private void initUrlEditText() {
        urlEditText = (AutoCompleteTextView) view.findViewById(R.id.urlEditText);

        if (urlEditText != null) {
            urlEditText.setOnEditorActionListener(new TextView.OnEditorActionListener() {
                @Override
                public boolean onEditorAction(TextView textView, int actionId, KeyEvent keyEvent) {
                    boolean handled = false;
                    // Only the Done action is consumed; returning false for other actions leaves
                    // them to default handling. Done always closes the keyboard but moves on only
                    // for a valid URL, the same rule that enables the button.
                    if (actionId == EditorInfo.IME_ACTION_DONE) {
                        closeKeyboard(urlEditText);
                        readFields();
                        if (WebserviceTransport.isValidUrl(url)) {
                            verifyStep();
                        }
                        handled = true;
                    }
                    return handled;
                }
            });
        }
    }

    private void initTextViews() {
        urlLabel = (TextView) view.findViewById(R.id.urlTextView);
        copyrightTextView = (TextView) activity.findViewById(R.id.copyrightText);
        copyrightLinkTextView = (TextView) activity.findViewById(R.id.copyrightLink);
        privacyPolicyLinkTextView = (TextView) activity.findViewById(R.id.privacyPolicyLink);
    }

    private void updateViews() {
        updateLogInButtonText();
        updateLogInButtonAvailability();
        updateSuggestedURLs();
        updateTitles();
    }

    private void addListeners() {
        addTextListeners();
        addLogInButtonListener();
        addCopyrightLinkListener();
        addPrivacyPolicyLinkListener();
    }

    private void addCopyrightLinkListener() {
        if (copyrightLinkTextView != null) {
            // OR-ing the flag adds the underline while keeping the view's other paint flags.
            copyrightLinkTextView.setPaintFlags(copyrightLinkTextView.getPaintFlags() | Paint.UNDERLINE_TEXT_FLAG);
            copyrightLinkTextView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    Intent viewAboutActivity = new Intent(activity, AboutActivityThirdPartyLicenses.class);
                    activity.startActivity(viewAboutActivity);
                }
            });
        }
    }

    private void addPrivacyPolicyLinkListener() {
        if (privacyPolicyLinkTextView != null) {
            privacyPolicyLinkTextView.setPaintFlags(privacyPolicyLinkTextView.getPaintFlags() | Paint.UNDERLINE_TEXT_FLAG);
            privacyPolicyLinkTextView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    Intent intent = new Intent(Intent.ACTION_VIEW);
                    intent.setData(Uri.parse("https://www.vendor.example/about/ethics/privacy-policy"));
                    activity.startActivity(intent);
                }
            });
        }
    }

    private String getUrlWithProperProtocol(String url) {
        String httpProtocolBadFormat = "http" + ":";
        String httpProtocolRightFormat = "http" + sSYMBOLS;

        if (url.toLowerCase().compareTo(httpProtocolBadFormat) == 0) {
            return httpProtocolRightFormat;
        }
        if (url.toLowerCase().compareTo(sHTTPS) == 0) {
            return url.toLowerCase() + sSYMBOLS;
        }

        return url.replace(httpProtocolRightFormat + "/", httpProtocolRightFormat)
                .replace(HTTPS_PROTOCOL + ":", HTTPS_PROTOCOL)
                .replace(HTTPS_PROTOCOL + "/", HTTPS_PROTOCOL);
    }

    private void updateTextView(TextView textView) {
        updateTextView(textView, null);
    }

    /**
     * A null textView is ignored. A null or empty text keeps the current text, but the view is
     * still made visible.
     */
    private void updateTextView(TextView textView, String text) {
        if (textView != null) {
            if (text != null && !text.isEmpty()) {
                textView.setText(text);
            }
            textView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Collects each account's non-empty URL into a HashSet, so duplicates appear once and
     * suggestion order is unspecified. With no accounts, or a null array, the adapter gets an
     * empty list.
     */
    protected String[] updateSuggestedURLs() {
        final Account[] accounts = accountAuthenticator.getAccounts();
        final Set<String> urls = new HashSet<>();
        if (accounts != null) {
            for (final Account account : accounts) {
                final String url = accountAuthenticator.getUrl(account.name);
                if (url != null && !url.isEmpty()) {
                    urls.add(url);
                }
            }
        }
        final String[] suggestedUrls = urls.toArray(new String[0]);
        if (urlEditText != null) {
            urlEditText.setAdapter(new ArrayAdapter<>(activity,
                    R.layout.drop_down_child,
                    R.id.dropDownChild,
                    suggestedUrls));
        }
        return suggestedUrls;
    }
}
