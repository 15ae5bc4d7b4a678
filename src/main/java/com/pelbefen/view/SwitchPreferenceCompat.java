/*
 * A check-box preference whose widget area uses the preference_switch layout while keeping
 * check-box state handling. Each of the four constructors passes its arguments to the superclass
 * and then applies that layout through init.
 */
package com.pelbefen.view;

import android.annotation.TargetApi;
import android.content.Context;
import android.support.v7.preference.CheckBoxPreference;
import android.util.AttributeSet;

import com.pelbefen.R;

public class SwitchPreferenceCompat extends CheckBoxPreference {

    public SwitchPreferenceCompat(final Context context, final AttributeSet attrs, final int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init();
    }

    /**
     * This constructor uses the four-argument superclass form, which is marked for API level 21.
     */
    @TargetApi(21)
    public SwitchPreferenceCompat(final Context context, final AttributeSet attrs, final int defStyleAttr,
                                  final int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
        init();
    }

    public SwitchPreferenceCompat(final Context context, final AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public SwitchPreferenceCompat(final Context context) {
        super(context);
        init();
    }

    private void init() {
        setWidgetLayoutResource(R.layout.preference_switch);
    }
}
