/*
 * Dialog holding a title and a single edit field, with helpers to set the value, restrict its
 * input type and length, and select its text with the keyboard shown. Cancelling first drops focus
 * and hides the soft keyboard, then closes the dialog through the superclass, which the negative
 * button also triggers.
 */
package com.pelbefen.screen.dialog;

import android.content.Context;
import android.text.InputFilter;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.TextView;

import com.pelbefen.R;
import com.pelbefen.util.UIFunctionality;

public class EditTextDialog extends CommonUnit4Dialog {

	private EditText mEditTextView;
	/**
	 * Kept to reach the input method service and to show the keyboard in selectEditTextValue.
	 */
	private Context mContext;
	private TextView mTitleTextView;

	public EditTextDialog(Context context, String title, String value){
		super(context, R.layout.edit_text_layout);
		mContext = context;
        mTitleTextView = (TextView) getDialogView().findViewById(R.id.title);
		mEditTextView = (EditText) getDialogView().findViewById(R.id.edit);
        mTitleTextView.setText(title);
		mEditTextView.setText(value);
	}
	
	public void setTitle(String title){
		mTitleTextView.setText(title);
	}
	
	public void setEditTextValue(String value){
		mEditTextView.setText(value);
	}
	
	public String getEditTextValue(){
		return mEditTextView.getText().toString();
	}
	
	@Override
	public void cancel() {
		mEditTextView.clearFocus();
		InputMethodManager imm = (InputMethodManager)mContext.getSystemService(Context.INPUT_METHOD_SERVICE);
		// Hides the keyboard using the dialog view's window token before the dialog goes away.
		imm.hideSoftInputFromWindow(getDialogView().getWindowToken(), 0);
		super.cancel();
	}
	
	public void setInputType(int inputType){
		mEditTextView.setInputType(inputType);
	}
	
	public void selectEditTextValue(){
		mEditTextView.selectAll();
		// Selecting all text and showing the keyboard lets the user overwrite the value by typing.
		UIFunctionality.showSoftKeyBoard(mContext, mEditTextView);
	}
	
	public void setMaxLength(int maxLength){
		// Replaces any filters already on the field with one length limit.
		InputFilter[] FilterArray = new InputFilter[1];
		FilterArray[0] = new InputFilter.LengthFilter(maxLength);
		mEditTextView.setFilters(FilterArray);
	}
}
