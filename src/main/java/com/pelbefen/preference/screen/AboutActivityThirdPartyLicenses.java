package com.pelbefen.preference.screen;

import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.graphics.Paint;
import android.os.Bundle;
import android.view.Gravity;
import android.view.View;
import android.widget.TextView;

import com.pelbefen.R;
import com.pelbefen.screen.ToolbarActivityBase;
import com.pelbefen.util.CommonLog;
import com.pelbefen.util.FileFunctionality;
import com.pelbefen.util.UIFunctionality;

public class AboutActivityThirdPartyLicenses extends ToolbarActivityBase {
    /**
     * Intent extra key whose string value is an asset path, later passed to
     * FileFunctionality.readTextFileFromAssets when the link is clicked.
     */
    public static final String THIRD_PARTY_FILE_PATH_EXTRA = "thirdPartyPolicyFilePath";

    /**
     * Set once in onCreate; null when the activity has no intent or the extra is absent, and null
     * selects the plain-text layout.
     */
    private String mFileUri;

    private TextView mThirdPartyFollowingLinkTextView;
    private TextView mThirdPartyLinkTextView;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setRequestedOrientation(UIFunctionality.isXLargeScreen(this) ?
                ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE
                : ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);

        this.setTitle(getText(R.string.third_party).toString());

        mThirdPartyFollowingLinkTextView = (TextView) findViewById(R.id.thirdPartyFollowingText);
        mThirdPartyLinkTextView = (TextView) findViewById(R.id.thirdPartyPolicyLink);

        Intent externalIntent = getIntent();
        // getIntent can return null here, so the guard falls back to null and the plain-text
        // branch.
        mFileUri = externalIntent != null ?
                externalIntent.getStringExtra(THIRD_PARTY_FILE_PATH_EXTRA)
                : null;

        if (mFileUri != null) {
            updateViewAndSetThirdPartyTextAsLink();
        } else {
            updateViewAndSetThirdPartyText();
        }

        // Runs after either branch, so the licenses text is filled in whichever layout was chosen.
        updateStrings();
    }

    @Override
    protected int getLayoutId() {
        return R.layout.activity_about_third_party_licenses;
    }

    @Override
    public void setToolbarToSelectedMode(boolean selected) {

    }

    private void updateViewAndSetThirdPartyTextAsLink() {
        if (mThirdPartyLinkTextView != null) {
            mThirdPartyFollowingLinkTextView.setVisibility(View.VISIBLE);

            mThirdPartyLinkTextView.setText(getResources().getString(R.string.view_third_party_report));
            // Bitwise OR keeps the paint flags already set and only adds underlining.
            mThirdPartyLinkTextView.setPaintFlags(
                    mThirdPartyLinkTextView.getPaintFlags() | Paint.UNDERLINE_TEXT_FLAG
            );

            mThirdPartyLinkTextView.setGravity(Gravity.CENTER);
            mThirdPartyLinkTextView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // The file is read again on every click rather than cached, so each click
                    // shows the asset's current contents.
                    openThirdPartyDialog(mFileUri);
                }
            });
        }
    }

    private void updateViewAndSetThirdPartyText() {
        if (mThirdPartyLinkTextView != null) {
            mThirdPartyFollowingLinkTextView.setVisibility(View.GONE);

            mThirdPartyLinkTextView.setGravity(Gravity.LEFT);
            mThirdPartyLinkTextView.setText(getResources().getString(R.string.copyright_link));
            UIFunctionality.updateTextAppearance(mThirdPartyLinkTextView, R.style.Unit4Body2);
        }
    }

    private void openThirdPartyDialog(String fileUri) {
        String message =  FileFunctionality.readTextFileFromAssets(this, fileUri);

        UIFunctionality.createFullScreenScrollableDialogWithOKButton(this,
                getText(R.string.third_party).toString(),
                message).show();
    }

    private void updateStrings() {
        // If the layout has no licenses text view, the resulting NullPointerException is caught
        // and logged, and the screen still opens.
        try {
            TextView thirdPartyLicenses =
                    (TextView) findViewById(R.id.thirdPartyLicensesText);
            thirdPartyLicenses.setText(
                    String.format(getString(R.string.copyright_terms), Integer.valueOf(2021)));
        } catch (NullPointerException e) {
            CommonLog.error(getClass().getName(), "Error when updating Strings: " + e.toString());
        }
    }

    @Override
    public Class<?> getPassCodeLockInputActivity() {
        return PasslockInputActivityBase.class;
    }
}
