/*
 * Shows a dialog with two number pickers, one for hours and one for minutes, each bounded by the
 * constructor's ranges and preset to the given values. Callers read the chosen values back through
 * the hours and minutes properties.
 */
package com.pelbefen.screen.dialog

import android.content.Context
import android.widget.NumberPicker
import com.pelbefen.R

open class DurationPickerDialog(context: Context?, minHours: Int, maxHours: Int, minMinutes: Int, maxMinutes: Int, hours: Int, minutes: Int) : CommonUnit4Dialog(context, R.layout.duration_picker_dialog) {

    private val mHoursNumberPicker: NumberPicker = dialogView.findViewById(R.id.hoursInput)
    private val mMinutesNumberPicker: NumberPicker = dialogView.findViewById(R.id.minutesInput)

    val hours: Int
        get() = mHoursNumberPicker.value

    val minutes: Int
        get() = mMinutesNumberPicker.value


    /**
     * Each range is set before its value because NumberPicker clamps a value to the current min
     * and max.
     */
    init {
        mHoursNumberPicker.minValue = minHours
        mHoursNumberPicker.maxValue = maxHours
        mHoursNumberPicker.value = hours

        mMinutesNumberPicker.minValue = minMinutes
        mMinutesNumberPicker.maxValue = maxMinutes
        mMinutesNumberPicker.value = minutes
    }
}
