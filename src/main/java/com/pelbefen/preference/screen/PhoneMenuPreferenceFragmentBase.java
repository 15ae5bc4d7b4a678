/*
 * Builds the phone settings menu as one preference screen: subclass resources first, a XenMobile
 * section when the device is managed, then the security, about and session sections. Each resume
 * refreshes titles from DynamicPreference and boolean states through the subclass's
 * CommonPreferenceManager. It also sets enabled flags, reattaches click listeners and registers
 * for shared-preference changes until pause. Clicks open the pass-lock or client-certificate
 * fragments through the host's ITransition or launch the about activity. The log-out item shows a
 * confirmation that logs out, removes data and broadcasts a request to open login. Subclasses
 * supply the fragments, the about activity class and the preference manager.
 */
package com.pelbefen.preference.screen;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.support.v7.preference.Preference;
import android.view.View;

import com.pelbefen.R;
import com.pelbefen.interfaces.ITitle;
import com.pelbefen.interfaces.ITransition;
import com.pelbefen.mdmcontroller.manager.XenMobileManager;
import com.pelbefen.preference.CommonAccountPreferenceBase;
import com.pelbefen.preference.CommonPreferenceManager;
import com.pelbefen.preference.DynamicPreference;
import com.pelbefen.screen.dialog.BinaryChoiceDialog;

public abstract class PhoneMenuPreferenceFragmentBase extends CommonPreferenceFragment implements SharedPreferences.OnSharedPreferenceChangeListener {

    //mandatory interfaces
    private ITitle mCallBackITitle;
    /**
     * Host callback taken from the attached context; the pass-lock and client-certificate
     * fragments are pushed through it.
     */
    protected ITransition callBackITransition;

    /**
     * Set from the subclass's getPreferenceManager; titles and stored boolean states are applied
     * through it, so it must exist before onResume runs updatePreferences.
     */
    protected CommonPreferenceManager prefManager;


    @Override
    protected void performOnAttach(Context context) {
        initInterfaces(context);
        initPrefManager(context);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Resources are appended in call order, so subclass preferences appear above the common
        // sections.
        addAppPreferences();

        // Managed state is checked only here; the XenMobile section is not added or removed later
        // in the fragment's life.
        if (XenMobileManager.isManaged(getContext().getApplicationContext()))
            addPreferencesFromResource(R.xml.preference_xenmobile);

        addPreferencesFromResource(R.xml.preference_security);
        addPreferencesFromResource(R.xml.preference_about);
        addPreferencesFromResource(R.xml.preference_session);
    }

    @Override
    public void onResume() {
        super.onResume();

        // Refreshed before registering, and unregistered in onPause, so onSharedPreferenceChanged
        // only runs while the screen is resumed.
        updatePreferences();

        getPreferenceScreen().getSharedPreferences().registerOnSharedPreferenceChangeListener(this);
    }

    @Override
    public void onPause() {
        super.onPause();
        getPreferenceScreen().getSharedPreferences().unregisterOnSharedPreferenceChangeListener(this);
    }

    /* PREFERENCES LISTENERS */
    protected void setPreferencesListeners(){
        // The pass-lock and untrusted-certificate preferences are used without a null check, so
        // the loaded XML must contain them; client certificate, about and log out may be absent.
        Preference preference = findPreference(CommonPreferenceManager.KEY_PASS_CODE_LOCK);
        preference.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
            @Override
            public boolean onPreferenceClick(Preference preference) {
                // A new pass-lock fragment is requested from the subclass on each click; returning
                // true marks the click handled.
                callBackITransition.addFragment(getPasslockFragment(),"PassLockFragment");

                return true;
            }
        });

        preference = findPreference(CommonPreferenceManager.KEY_CLIENT_CERTIFICATE);
        if(preference != null){
            preference.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
                @Override
                public boolean onPreferenceClick(Preference preference) {
                    callBackITransition.addFragment(new ClientCertificateFragment(),"ClientCertificateFragment");

                    return true;
                }
            });
        }

        findPreference(CommonPreferenceManager.KEY_ALLOW_UNTRUSTED_CERTIFICATES).
                setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
            @Override
            public boolean onPreferenceChange(Preference preference, Object o) {

                // The new value arrives boxed as a Boolean; switching it off clears the stored
                // verified hostnames, while switching it on leaves them untouched.
                boolean allowUntrust = (boolean)o;
                if(!allowUntrust)
                    DynamicPreference.deleteVerifiedHostnames(getActivity());



                // Returning true lets the preference store the new value.
                return true;
            }
        });

        preference = findPreference(CommonPreferenceManager.KEY_ABOUT);
        if(preference != null) {
            preference.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
                @Override
                public boolean onPreferenceClick(Preference preference) {
                    // The activity class comes from the subclass, and the intent is started on the
                    // fragment's context.
                    Intent i = new Intent(PhoneMenuPreferenceFragmentBase.this.getActivity(), getAboutActivity());
                    getContext().startActivity(i);

                    return true;
                }
            });
        }


        preference = findPreference(CommonPreferenceManager.KEY_LOG_OUT);

        if(preference != null) {
            preference.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
                @Override
                public boolean onPreferenceClick(Preference preference) {
                    displayLogOut();

                    return true;
                }
            });
        }
    }

    /* SUMMARY */
    public void updatePreferences(){
        // Order is titles, then stored boolean states, then the enabled flag, then listeners and
        // summaries; listeners are set again on every resume, replacing the earlier ones.
        updateStringsFromTitles();

        updateStatePreference();

        // The untrusted-certificate switch is editable only when the mobile diagnostics allow
        // untrusted server certificates.
        findPreference(CommonPreferenceManager.KEY_ALLOW_UNTRUSTED_CERTIFICATES).
                setEnabled(DynamicPreference.getMobileDiagnostics(getActivity()).allowUntrustedServerCertificates);

        setPreferencesListeners();
        updateSummary();
    }
    public void updateStringsFromTitles(){
        // Title id 0 names the screen, and the path level comes from the host.
        mCallBackITitle.setTitleFromFragment(DynamicPreference.getTitle(getActivity(),0),mCallBackITitle.getTitlePathLevel(this));

        Preference security = findPreference(CommonPreferenceManager.KEY_SECURITY);
        Preference passLockPreference = findPreference(CommonPreferenceManager.KEY_PASS_CODE_LOCK);
        Preference allowUntrustedCertificatesPreference = findPreference(CommonPreferenceManager.KEY_ALLOW_UNTRUSTED_CERTIFICATES);
        Preference clientCertificatePreference = findPreference(CommonPreferenceManager.KEY_CLIENT_CERTIFICATE);
        Preference aboutPreferenceCategory = findPreference(CommonPreferenceManager.KEY_ABOUT_CATEGORY);
        Preference aboutPreference = findPreference(CommonPreferenceManager.KEY_ABOUT);
        Preference sessionPreference = findPreference(CommonPreferenceManager.KEY_SESSION);
        Preference logOutPreference = findPreference(CommonPreferenceManager.KEY_LOG_OUT);

        Preference[] preferences = {security, passLockPreference, allowUntrustedCertificatesPreference,
                clientCertificatePreference, aboutPreferenceCategory, aboutPreference,sessionPreference, logOutPreference};
        // DynamicPreference title ids, one per preference above
        int[] titlesIds ={1, 2, 14, 32, 156, 33, 150, 155};

        // The two arrays are paired by index. For example, index 7 pairs logOutPreference with
        // 155, the same id used as the log-out dialog title, so a new preference needs its id at
        // the same position.
        prefManager.updatePreferences(preferences,titlesIds);
    }
    protected int[] getAppPreferencesResources(){
        // The default null makes addAppPreferences add nothing; subclasses return XML resource ids
        // to place above the common sections.
        return null;
    }
    protected void updateStatePreference(){
        Preference allowUntrustedCertificatesPreference = findPreference(CommonPreferenceManager.KEY_ALLOW_UNTRUSTED_CERTIFICATES);

        Preference[] preferences = {allowUntrustedCertificatesPreference};

        // Only the untrusted-certificate switch has its stored boolean state applied here;
        // subclasses can override this to add more.
        prefManager.updateBooleanPreferences(preferences);
    }
    /**
     * Empty hook for subclasses to set summaries; it runs on every resume and on every
     * shared-preference change while resumed.
     */
    protected void updateSummary(){}
    @Override
    public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key) {
        updateSummary();
    }

    private void displayLogOut(){
        BinaryChoiceDialog dialog = createLogOutDialog();
        dialog.show();
    }
    private BinaryChoiceDialog createLogOutDialog(){
        // Dialog title and message are DynamicPreference titles 155 and 151.
        final BinaryChoiceDialog dialog = new BinaryChoiceDialog(getContext(),
                DynamicPreference.getTitle(getActivity(),155),
                DynamicPreference.getTitle(getActivity(),151));

        dialog.getPossitiveButton().setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Log-out runs before removeData and the login broadcast, and the dialog is
                // cancelled last.
                CommonPreferenceManager prefManager = new CommonPreferenceManager(getContext());
                prefManager.logOut();

                PhoneMenuPreferenceFragmentBase.this.removeData();
                PhoneMenuPreferenceFragmentBase.this.startLoginActivity();

                dialog.cancel();
            }
        });
        dialog.getNegativeButton().setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.cancel();
            }
        });

        // Built before being returned, so displayLogOut only has to show it.
        dialog.create();

        return dialog;
    }
    private void addAppPreferences(){
        int[] prefResources = getAppPreferencesResources();

        // Each resource is added in array order.
        if(prefResources != null)
            for(int i: prefResources)
                addPreferencesFromResource(i);
    }
    private void startLoginActivity() {
        Context context = getContext();
        // Login is requested by broadcasting this action rather than starting an activity here, so
        // it opens only through whatever receives it.
        final Intent intent = new Intent("com.pelbefen.OPEN_LOGIN");
        context.sendBroadcast(intent);
    }


    /* INTERFACES */
    private void initInterfaces(Context context){
        // The host must implement both ITitle and ITransition, or the casts throw
        // ClassCastException.
        mCallBackITitle = (ITitle)context;
        callBackITransition = (ITransition)context;
    }


    private void initPrefManager(Context context){
        prefManager = getPreferenceManager(context);
    }
    /**
     * Supplies the fragment pushed when the pass-lock preference is clicked.
     */
    protected abstract PasslockFragmentBase getPasslockFragment();
    protected abstract Class<?> getAboutActivity();
    protected abstract CommonPreferenceManager getPreferenceManager(Context context);
    protected abstract CommonAccountPreferenceBase getAccountPreference(Context context);
}
