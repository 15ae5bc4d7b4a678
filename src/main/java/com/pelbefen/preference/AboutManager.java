package com.pelbefen.preference;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Paint;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.pelbefen.R;
import com.pelbefen.entity.MobileDiagnostics;
import com.pelbefen.interfaces.IAbout;
import com.pelbefen.preference.screen.AboutActivityThirdPartyLicenses;
import com.pelbefen.util.GeneralFunctionality;

/**
 * Fills the about screen: icon, product name and version from the app (IAbout), the back end
 * from the environment of the account (or the app's default back end), the web service in use,
 * the mobile diagnostics of the server's About answer, the copyright and a link to the
 * third-party licences.
 */
public class AboutManager {
    /**
     * Year of the copyright line, as on the login and licences screens.
     */
    private static final int sCOPYRIGHT_YEAR = 2021;

    /* Title ids */
    private static final int sTITLE_ALLOW_UNTRUSTED_CERTIFICATES = 14;
    /**
     * Keys passed to DynamicPreference.getTitle, so the labels follow its titles.
     */
    private static final int sTITLE_MOBILE_DIAGNOSTICS = 24;
    private static final int sTITLE_ALLOW_ROOTED_DEVICES = 25;
    private static final int sTITLE_NO = 26;
    private static final int sTITLE_VERSION = 34;
    private static final int sTITLE_BACKEND = 35;
    private static final int sTITLE_WEBSERVICE = 36;
    private static final int sTITLE_YES = 79;

    private Activity mActivity;
    private IAbout mAbout;

    public AboutManager(Activity activity, IAbout about) {
        mActivity = activity;
        mAbout = about;
    }

    /**
     * Shows the current information; the app may then add its own (IAbout.updateSpecificAboutInfo).
     */
    public void updateAboutInformation() {
        ImageView iconImageView = (ImageView) mActivity.findViewById(R.id.aboutIconImageView);
        // Every view is optional. Views missing from the layout are skipped here and in setText.
        if (iconImageView != null) {
            iconImageView.setImageResource(mAbout.getIconResource());
        }

        setText(R.id.aboutProductNameTextView, mAbout.getProductName(mActivity));
        setText(R.id.aboutVersionTextView, getTitle(sTITLE_VERSION) + " "
                + GeneralFunctionality.getAppVersion(mActivity));

        setText(R.id.aboutBackendLabelTextView, getTitle(sTITLE_BACKEND));
        setText(R.id.aboutBackendTextView, getBackendName());

        setText(R.id.aboutWebserviceLabelTextView, getTitle(sTITLE_WEBSERVICE));
        setText(R.id.aboutWebserviceTextView, mAbout.getWebserviceName(mActivity));

        // The fields are read directly below, so this must return an object, never null.
        MobileDiagnostics mobileDiagnostics = DynamicPreference.getMobileDiagnostics(mActivity);
        setText(R.id.aboutMobileDiagnosticsLabelTextView, getTitle(sTITLE_MOBILE_DIAGNOSTICS));
        setText(R.id.aboutAllowRootedDevicesTextView, getTitle(sTITLE_ALLOW_ROOTED_DEVICES) + ": "
                + getYesNo(mobileDiagnostics.allowRootedDevices));
        setText(R.id.aboutAllowUntrustedCertificatesTextView, getTitle(sTITLE_ALLOW_UNTRUSTED_CERTIFICATES)
                + ": " + getYesNo(mobileDiagnostics.allowUntrustedServerCertificates));

        setText(R.id.aboutCopyrightTextView,
                String.format(mActivity.getString(R.string.copyright), sCOPYRIGHT_YEAR));
        updateThirdPartyLink();

        // Called last, so the app can overwrite any of the texts set above.
        mAbout.updateSpecificAboutInfo(mActivity);
    }

    /**
     * The label of the back end the account's environment gave, or the app's default back end.
     */
    private String getBackendName() {
        String backend = DynamicPreference.getLabelBackend(mActivity);

        // Only null falls back to the default. An empty label is shown as empty.
        if (backend == null) {
            backend = mActivity.getString(mAbout.getBackendStringId());
        }

        return backend;
    }

    /**
     * Underlined link that opens the licences screen with the app's third-party report.
     */
    private void updateThirdPartyLink() {
        TextView linkTextView = (TextView) mActivity.findViewById(R.id.aboutThirdPartyLinkTextView);

        if (linkTextView != null) {
            linkTextView.setText(mActivity.getString(R.string.copyright_link));
            // The OR keeps the existing paint flags and adds only the underline.
            linkTextView.setPaintFlags(linkTextView.getPaintFlags() | Paint.UNDERLINE_TEXT_FLAG);
            linkTextView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // getThirdPartyUri is read on each click, not when the link is set up.
                    Intent intent = new Intent(mActivity, AboutActivityThirdPartyLicenses.class);
                    intent.putExtra(AboutActivityThirdPartyLicenses.THIRD_PARTY_FILE_PATH_EXTRA,
                            mAbout.getThirdPartyUri());
                    mActivity.startActivity(intent);
                }
            });
        }
    }

    /**
     * Yes and No come from the titles, like the other labels.
     */
    private String getYesNo(boolean value) {
        return getTitle(value ? sTITLE_YES : sTITLE_NO);
    }

    private String getTitle(int titleId) {
        return DynamicPreference.getTitle(mActivity, titleId);
    }

    private void setText(int viewId, String text) {
        TextView textView = (TextView) mActivity.findViewById(viewId);

        if (textView != null) {
            textView.setText(text);
        }
    }
}
