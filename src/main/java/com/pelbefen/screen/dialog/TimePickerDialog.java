/*
 * Offers an hour and minute chooser restricted to a minute interval, with one of two
 * implementations picked by API level. From Marshmallow on, it wraps a platform TimePickerDialog
 * that is shown from the constructor, and its listeners copy the time into mCurrentHour and
 * mCurrentMinute. The inherited layout is then never created or shown, and the buttons, cancel and
 * the getters go through the platform dialog and the rounding helpers. Below Marshmallow it uses
 * the TimePicker from the inherited layout, whose minute spinner holds interval indexes rather
 * than minutes, so minutes are divided on the way in and multiplied on the way out.
 */
package com.pelbefen.screen.dialog;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Typeface;
import android.os.Build;
import android.widget.Button;
import android.widget.NumberPicker;
import android.widget.TimePicker;

import com.pelbefen.R;
import com.pelbefen.preference.DynamicPreference;
import com.pelbefen.util.UIFunctionality;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;

public class TimePickerDialog extends CommonUnit4Dialog {

	private int mCurrentHour;
	private int mCurrentMinute;
	private android.app.TimePickerDialog mPickerDialogMarshmallow;
	private TimePicker mPicker;
	private int mMinuteInterval;

	public TimePickerDialog(Context context, int hour, int minute, int minuteInterval) {
		super(context, R.layout.time_picker_dialog);

		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
			mPickerDialogMarshmallow = new android.app.TimePickerDialog(context,
					R.style.Unit4Dialog_TimePicker, new android.app.TimePickerDialog.OnTimeSetListener() {
				public void onTimeSet(TimePicker view, int hourOfDay, int minute) {
					mCurrentHour = hourOfDay;
					mCurrentMinute = minute;
				}
			}, hour, minute, true) {
				@Override
				public void onTimeChanged(TimePicker timePicker, int hour, int minute) {
					mCurrentHour = hour;
					mCurrentMinute = minute;
				}
			};
			// Only the hour is stored here; the minute is stored by the setMinute call at the end
			// of the constructor.
			mCurrentHour = hour;
			mPickerDialogMarshmallow.setTitle("");
			mPickerDialogMarshmallow.show();
			
			// getPossitiveButton and getNegativeButton resolve to the platform dialog's buttons,
			// which exist only after show() above, so this styling must follow that call.
			getPossitiveButton().setText(DynamicPreference.getTitle(context, 81).toUpperCase());
			getNegativeButton().setText(DynamicPreference.getTitle(context, 47).toUpperCase());
			
			int bluePercentageTransparency = UIFunctionality.getColor(context, R.color.blue);
			
			getPossitiveButton().setTextColor(bluePercentageTransparency);
			getNegativeButton().setTextColor(bluePercentageTransparency);
			
		    getPossitiveButton().setTypeface(null, Typeface.BOLD);
		    getNegativeButton().setTypeface(null, Typeface.BOLD);
		} else {
			mPicker = (TimePicker) getDialogView().findViewById(R.id.timePicker);
	        mPicker.setOnTimeChangedListener(new android.widget.TimePicker.OnTimeChangedListener() {
				public void onTimeChanged(TimePicker view, int hourOfDay, int minute) {
					mCurrentHour = hourOfDay;
					mCurrentMinute = minute;				
				}
			});			
			setHour(hour);
		}		
		// Stores the interval that getMinute and getHour round with. Below Marshmallow it also
		// rebuilds the minute spinner before the next line sets its index.
		setTimePickerInterval(minuteInterval);
		// Older pickers take a spinner index: with interval 15 and minute 40, the index is 40 / 15
		// = 2, which displays "30".
		setMinute(Build.VERSION.SDK_INT < Build.VERSION_CODES.M ? minute / minuteInterval : minute);
    }

	@Override
	public Button getNegativeButton() {
		// From Marshmallow on, the buttons belong to the platform dialog and the inherited ones go
		// unused.
		return Build.VERSION.SDK_INT < Build.VERSION_CODES.M ? super.getNegativeButton() : mPickerDialogMarshmallow.getButton(DialogInterface.BUTTON_NEGATIVE);
	}

	@Override
	public Button getPossitiveButton() {
		return Build.VERSION.SDK_INT < Build.VERSION_CODES.M ? super.getPossitiveButton() : mPickerDialogMarshmallow.getButton(DialogInterface.BUTTON_POSITIVE);
	}

	@Override
	public void cancel() {
		if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
			super.cancel();
		} else {
			mPickerDialogMarshmallow.cancel();
		}
	}

	@Override
	public void create() {
		if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
			super.create();
		}
	}

	@Override
	public void show() {
		if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
			super.show();
		}
	}	

	public int getHour() {		
		// From Marshmallow on, the hour is bumped when the minute rounds up into the next hour.
		// With interval 15 at 23:55, the minute rounds to 60, folds to 0, and the hour becomes (23
		// + 1) % 24 = 0.
		return Build.VERSION.SDK_INT < Build.VERSION_CODES.M ? mPicker.getCurrentHour() : (mCurrentHour + (rollsOverHour() ? 1 : 0)) % 24;
	}

	private boolean rollsOverHour() {
		// a minute rounded up past 59 folds to 0, which belongs to the following hour
		return mCurrentMinute > 0 && roundMinutes(mMinuteInterval, mCurrentHour, mCurrentMinute) == 0
				&& (mCurrentMinute >= mMinuteInterval / 2 || mCurrentMinute == 1);
	}

	public int getMinute() {				
		// Below Marshmallow the spinner index is scaled back to minutes, so index 2 at interval 15
		// gives 30.
		return Build.VERSION.SDK_INT < Build.VERSION_CODES.M ? mPicker.getCurrentMinute() * mMinuteInterval : roundMinutes(mMinuteInterval, mCurrentHour, mCurrentMinute);
	}

	public TimePicker getPicker() {
		return mPicker;
	}
	
	/**
	 * Pads only the minute: (9, 5) gives "9:05", and the hour is never zero-padded.
	 */
	public String getPickerTime(int hour, int minute) {
		String format;
		if (minute < 10) {
			format = ":" + "0";
		} else {
			format = ":";
		}						
		return String.valueOf(hour) + format + String.valueOf(minute);		
	}
	
	public void setMinute(int minute) {
		if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
			mPicker.setCurrentMinute(minute);
		} else {
			mCurrentMinute = minute;
		}
	}


	public void setHour(int hour) {
		if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
			mPicker.setCurrentHour(hour);
		} else {
			mCurrentHour = hour;
		}	
	}

	/**
	 * Expects text containing a colon, such as "9:05", which gives 9. Without a colon, indexOf
	 * returns -1 and substring throws.
	 */
	public int parseHoursToInteger(String time) {
		String hour = time.substring(0, time.indexOf(":"));
		return Integer.parseInt(hour);
	}
	
	/**
	 * Without a colon, indexOf + 1 is 0, so the whole string is parsed as minutes.
	 */
	public int parseMinutesToInteger(String time) {
		String minute = time.substring(time.indexOf(":") + 1, time.length());		
		return Integer.parseInt(minute);
	}

	/**
	 * Has no effect from Marshmallow on, where the platform dialog is always built in 24-hour
	 * mode.
	 */
	public void setIs24HourView(boolean hourView) {
		if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
			mPicker.setIs24HourView(hourView);
		}
	}

	@SuppressLint("DefaultLocale")
	protected void setTimePickerInterval(int minuteInterval) {	
		mMinuteInterval = minuteInterval;	
		if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
			NumberPicker minutePicker = null;
			try {
				// the minute spinner is only reachable through the internal resource id
				Class<?> classForid = Class.forName("com.android.internal.R$id");
				Field field = classForid.getField("minute");
				minutePicker = (NumberPicker) mPicker.findViewById(field.getInt(null));
				minutePicker.setMinValue(0);
				// One index per interval step: interval 15 gives indexes 0 to 3, labelled "00",
				// "15", "30" and "45". The labels match the index count only when the interval
				// divides 60.
				minutePicker.setMaxValue((60 / minuteInterval) - 1);
				List<String> displayedValues = new ArrayList<String>();
				for (int i = 0; i < 60; i += minuteInterval) {
					displayedValues.add(String.format("%02d", i));
				}
				minutePicker.setDisplayedValues(displayedValues.toArray(new String[0]));
				minutePicker.setWrapSelectorWheel(true);
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}

	/**
	 * Rounds to a multiple of the interval. With interval 15, 20 gives 15 and 22 gives 30. A
	 * minute exactly one past the lower multiple, such as 16, is pushed up a full interval to 30.
	 * A result of 60 folds to 0.
	 */
	protected int roundMinutes(int minuteInterval, int hour, int minute) {
		if (minute % minuteInterval != 0) {
			int prevMinute = minute - (minute % minuteInterval);
			// The next multiple above the minute: 22 + 15 - (37 % 15) = 30.
			int nextMinute = minute + minuteInterval - (minute + minuteInterval) % minuteInterval;
			if (minute % minuteInterval < minuteInterval / 2) {
				minute = prevMinute + (minute == prevMinute + 1 ? minuteInterval : 0);
			} 
			else {
				minute = nextMinute + (minute == nextMinute + 1 ? minuteInterval : 0);
			}
		}
		minute = (minute == 60 ? 0 : minute);
		minute = (hour == 0 && minute == 0 ? 0 : minute);
		return minute;
	}
	
}
