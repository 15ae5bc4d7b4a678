/*
 * Wraps the framework date picker dialog, shows it at once, and optionally limits it to a date
 * range. The superclass still inflates its own layout, but the button getters and cancel are
 * redirected to the framework dialog, so the labels, colours and bold faces set here land on the
 * shown picker's buttons. Year, month and day are read back from the picker, with the month
 * zero-based as in Calendar.
 */
package com.pelbefen.screen.dialog;

import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Typeface;
import android.widget.Button;
import android.widget.DatePicker;

import com.pelbefen.R;
import com.pelbefen.preference.DynamicPreference;
import com.pelbefen.util.UIFunctionality;

import java.util.Calendar;

public class DatePickerDialog extends CommonUnit4Dialog implements DatePicker.OnDateChangedListener {

	private android.app.DatePickerDialog mPicker;
	/**
	 * Copies of the optional bounds used by onDateChanged; they stay 0 when the matching bound is
	 * not given.
	 */
	private int mMinDay, mMinMonth, mMinYear, mMaxDay, mMaxMonth, mMaxYear;
	
	public DatePickerDialog(Context context, Calendar selectedDate){
		this(context, selectedDate, null, null);
	}

	public DatePickerDialog(Context context, Calendar selectedDate, Calendar maxDate, Calendar minDate){
		super(context, R.layout.date_picker_dialog);
		// No date listener is passed, so the picked date is read through getYear, getMonth and
		// getDay instead.
		mPicker = new android.app.DatePickerDialog(context, R.style.Unit4Dialog_TimePicker, null, selectedDate.get(Calendar.YEAR), selectedDate.get(Calendar.MONTH), selectedDate.get(Calendar.DAY_OF_MONTH));
		mPicker.setTitle("");
		// The picker is shown before the buttons are styled because getButton returns views only
		// once the dialog has been shown.
		mPicker.show();
		if(minDate != null){
			mPicker.getDatePicker().setMinDate(minDate.getTimeInMillis());
		}
		if(maxDate != null){
			mPicker.getDatePicker().setMaxDate(maxDate.getTimeInMillis());
		}
		if(minDate != null){
			mMinYear = minDate.get(Calendar.YEAR);
			mMinMonth = minDate.get(Calendar.MONTH);
			mMinDay = minDate.get(Calendar.DAY_OF_MONTH);
		}
		if(maxDate != null){
			mMaxYear = maxDate.get(Calendar.YEAR);
			mMaxMonth = maxDate.get(Calendar.MONTH);
			mMaxDay = maxDate.get(Calendar.DAY_OF_MONTH);
		}

		getPossitiveButton().setText(DynamicPreference.getTitle(context, 81).toUpperCase());
		getNegativeButton().setText(DynamicPreference.getTitle(context, 47).toUpperCase());

		getPossitiveButton().setTextColor(UIFunctionality.getColor(context, R.color.blue));
		getNegativeButton().setTextColor(UIFunctionality.getColor(context, R.color.blue));

		getPossitiveButton().setTypeface(null, Typeface.BOLD);
		getNegativeButton().setTypeface(null, Typeface.BOLD);
	}

	@Override
	public void onDateChanged(DatePicker view, int year, int monthOfYear, int dayOfMonth) {
		// Pulls a date outside the stored range back to the nearest bound. Example with a minimum
		// of 10 March 2020: choosing 5 March 2020 matches the day check, since the year and month
		// are equal, and resets the picker to 10 March 2020.
		if(year < mMinYear){
			view.updateDate(mMinYear, mMinMonth, mMinDay);
		} else if(monthOfYear < mMinMonth && year == mMinYear){
			view.updateDate(mMinYear, mMinMonth, mMinDay);
		} else if(dayOfMonth < mMinDay && year == mMinYear && monthOfYear == mMinMonth){
			view.updateDate(mMinYear, mMinMonth, mMinDay);
		} else if(year > mMaxYear){
			view.updateDate(mMaxYear, mMaxMonth, mMaxDay);
		} else if(monthOfYear > mMaxMonth && year == mMaxYear){
			view.updateDate(mMaxYear, mMaxMonth, mMaxDay);
		} else if(dayOfMonth > mMaxDay && year == mMaxYear && monthOfYear == mMaxMonth){
			view.updateDate(mMaxYear, mMaxMonth, mMaxDay);
		}
	}

	@Override
	public Button getNegativeButton() {
		return mPicker.getButton(DialogInterface.BUTTON_NEGATIVE);
	}

	@Override
	public Button getPossitiveButton() {
		return mPicker.getButton(DialogInterface.BUTTON_POSITIVE);
	}

	@Override
	public void cancel() {
		mPicker.cancel();
	}

	public DatePicker getPicker(){
		return mPicker.getDatePicker();
	}

	/**
	 * Values come from the picker's current state, so they reflect changes the user has made
	 * before confirming.
	 */
	public int getYear(){
		return mPicker.getDatePicker().getYear();
	}

	public int getMonth(){
		return mPicker.getDatePicker().getMonth();
	}

	public int getDay(){
		return mPicker.getDatePicker().getDayOfMonth();
	}
}
