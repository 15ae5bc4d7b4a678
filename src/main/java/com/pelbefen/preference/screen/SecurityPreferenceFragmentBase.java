/*
 * Shows the security section on its own screen from preference_security. On each resume it sets
 * the host title and refreshes the titles of four security preferences through a new
 * CommonPreferenceManager. It also enables the untrusted-certificate switch according to mobile
 * diagnostics and reattaches listeners. The pass-lock and client-certificate preferences open
 * fragments through the host's ITransition. Turning off untrusted certificates clears stored
 * verified hostnames.
 */
package com.pelbefen.preference.screen;

import android.content.Context;
import android.os.Bundle;
import android.support.v7.preference.Preference;

import com.pelbefen.R;
import com.pelbefen.interfaces.ITitle;
import com.pelbefen.interfaces.ITransition;
import com.pelbefen.preference.CommonPreferenceManager;
import com.pelbefen.preference.DynamicPreference;

public abstract class SecurityPreferenceFragmentBase extends CommonPreferenceFragment {
    /**
     * Taken from the attached context; the pass-lock and client-certificate fragments are pushed
     * through it.
     */
    protected ITransition callBackITransition;
    private ITitle mCallBackITitle;


    @Override
    protected void performOnAttach(Context context) {
        initInterfaces(context);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        addPreferencesFromResource(R.xml.preference_security);
    }

    @Override
    public void onResume() {
        super.onResume();
        // Title id 1 is also the id given to the security category below.
        mCallBackITitle.setTitleFromFragment(DynamicPreference.getTitle(getActivity(),1),mCallBackITitle.getTitlePathLevel(this));
        refreshStringsFromTitles();

        // Enabled only when the mobile diagnostics allow untrusted server certificates; the
        // switch's own value is not changed here.
        findPreference(CommonPreferenceManager.KEY_ALLOW_UNTRUSTED_CERTIFICATES).
                setEnabled(DynamicPreference.getMobileDiagnostics(getActivity()).allowUntrustedServerCertificates);
        setPreferencesListeners();
    }

    private void setPreferencesListeners(){
        // Pass-lock and untrusted-certificate preferences are used without a null check, so
        // preference_security must define them, while client certificate may be absent.
        findPreference(CommonPreferenceManager.KEY_PASS_CODE_LOCK).setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
            @Override
            public boolean onPreferenceClick(Preference preference) {
                // A new pass-lock fragment is requested from the subclass on every click.
                callBackITransition.addFragment(getPasslockFragment(),"PassLockFragment");

                return true;
            }
        });

        findPreference(CommonPreferenceManager.KEY_ALLOW_UNTRUSTED_CERTIFICATES).
                setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
            @Override
            public boolean onPreferenceChange(Preference preference, Object o) {

                boolean allowUntrust = (boolean)o;
                // Only switching off clears verified hostnames; returning true keeps the new value
                // either way.
                if(!allowUntrust)
                    DynamicPreference.deleteVerifiedHostnames(getActivity());



                return true;
            }
        });

        Preference preference = findPreference(CommonPreferenceManager.KEY_CLIENT_CERTIFICATE);
        if(preference != null){
            preference.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
                @Override
                public boolean onPreferenceClick(Preference preference) {
                    callBackITransition.addFragment(new ClientCertificateFragment(),"ClientCertificateFragment");

                    return true;
                }
            });
        }
    }

    private void refreshStringsFromTitles(){

        Preference security = findPreference(CommonPreferenceManager.KEY_SECURITY);
        Preference passLockPreference = findPreference(CommonPreferenceManager.KEY_PASS_CODE_LOCK);
        Preference allowUntrustedCertificatesPreference = findPreference(CommonPreferenceManager.KEY_ALLOW_UNTRUSTED_CERTIFICATES);
        Preference clientCertificatePreference = findPreference(CommonPreferenceManager.KEY_CLIENT_CERTIFICATE);

        Preference[] preferences = {security, passLockPreference, allowUntrustedCertificatesPreference,
                clientCertificatePreference};
        // DynamicPreference title ids, one per preference above
        int[] titlesIds ={1, 2, 14, 32};

        // A new manager is created from the activity on each refresh.
        CommonPreferenceManager preferenceManager = new CommonPreferenceManager(getActivity());
        // Paired by index: security 1, pass lock 2, untrusted certificates 14, client certificate
        // 32.
        preferenceManager.updatePreferences(preferences,titlesIds);
    }

    private void initInterfaces(Context context){
        mCallBackITitle = (ITitle)context;
        // The host must implement both interfaces, or the casts throw ClassCastException.
        callBackITransition = (ITransition)context;
    }

    protected abstract PasslockFragmentBase getPasslockFragment();
}
