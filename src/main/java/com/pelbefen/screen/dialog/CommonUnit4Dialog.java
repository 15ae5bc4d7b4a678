/*
 * Base for the app's dialogs: it inflates a given layout into an AlertDialog builder and wires a
 * positive and a negative button found in that layout. The negative button always cancels the
 * dialog, while callers attach positive behaviour through getPossitiveButton. create must run
 * before show or cancel, since both use the dialog it builds.
 */
package com.pelbefen.screen.dialog;

import android.content.Context;
import android.support.v7.app.AlertDialog;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;

import com.pelbefen.R;
import com.pelbefen.preference.DynamicPreference;

public class CommonUnit4Dialog {
	
	private AlertDialog mDialog;
	private AlertDialog.Builder mBuilder;
	private View mDialogView;
	private Button mPossitiveButton, mNegativeButton;

	public CommonUnit4Dialog(Context context, int layout){
		LayoutInflater inflater = LayoutInflater.from(context);
		mBuilder = new AlertDialog.Builder(context);
		// Inflated without a parent, so layout parameters on the root are not applied.
		mDialogView = inflater.inflate(layout, null);
		mBuilder.setView(mDialogView);
		// Every layout passed in must contain both button ids, because the following lines use the
		// found views without checking.
		mPossitiveButton = (Button) mDialogView.findViewById(R.id.possitiveButton);
		mNegativeButton = (Button) mDialogView.findViewById(R.id.negativeButton);
		mPossitiveButton.setText(DynamicPreference.getTitle(context, 81).toUpperCase());
        mNegativeButton.setText(DynamicPreference.getTitle(context, 47).toUpperCase());
        mNegativeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Goes through cancel so subclasses that override it, such as ones hiding the
                // keyboard, also run on a negative tap.
                cancel();
            }
        });
	}

	public void create(){
		mDialog = mBuilder.create();
	}

	public void show(){
		// Does nothing until create has built the dialog.
		if(mDialog != null){
			mDialog.show();
		}
	}

	public Button getPossitiveButton(){
		return mPossitiveButton;
	}

	public Button getNegativeButton(){
		return mNegativeButton;
	}

	public AlertDialog getDialog(){
		return mDialog;
	}

	public View getDialogView(){
		return mDialogView;
	}

	public void cancel(){
		// Expects create to have run; mDialog is null before that.
		mDialog.cancel();
	}

}
