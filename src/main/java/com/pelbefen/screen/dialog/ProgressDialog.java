/*
 * Builds a dialog that shows a message above a progress bar starting at zero. The negative button
 * is always hidden, and the positive button is either hidden or turned into a cancel button,
 * depending on the cancelable flag. Callers advance progress through the returned ProgressBar and
 * can replace the message while the dialog is open.
 */
package com.pelbefen.screen.dialog;

import android.content.Context;
import android.view.View;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.pelbefen.R;
import com.pelbefen.preference.DynamicPreference;

public class ProgressDialog extends CommonUnit4Dialog {
	private TextView mMessageView;
	private ProgressBar mProgressBar;
	
    public ProgressDialog(Context context, String message, final boolean cancelable) {
        super(context, R.layout.progress_dialog);

        getNegativeButton().setVisibility(View.GONE);
        if (!cancelable) {
        	getPossitiveButton().setVisibility(View.GONE);
        } else {
	    	getPossitiveButton().setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View view) {
					// Cancels rather than dismisses the underlying dialog, so any cancel listener
					// registered on it runs.
					getDialog().cancel();
				}
			});
	        getPossitiveButton().setText(DynamicPreference.getTitle(context, 47).toUpperCase());
        }

        mProgressBar = (ProgressBar) getDialogView().findViewById(R.id.progressBar);
        mProgressBar.setProgress(0);

        mMessageView = (TextView) getDialogView().findViewById(R.id.dialog_message);
        mMessageView.setText(message);
    }
    
    public ProgressBar getProgressBar() {
    	return mProgressBar;
    }
    
    public void setMessageText(String message) {
    	mMessageView.setText(message);
    }
}
