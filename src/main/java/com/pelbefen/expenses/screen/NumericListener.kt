/*
 * Passes NumericEditTextWatcher values to a callback unless the checked field is empty and
 * unfocused.
 */
package com.pelbefen.expenses.screen

import android.widget.EditText

import com.pelbefen.view.NumericEditTextWatcher

class NumericListener(private val text: EditText,
                      private val callback: (Double?) -> Unit,
                      watched: EditText) : NumericEditTextWatcher(watched) {

    override fun onTextChanged(value: Double?) {
        val hasFocus = text.hasFocus()

        // Checks text, which may be a different field from watched; clearing it while it lacks
        // focus reaches no callback.
        if (text.text.toString().isNotEmpty() || hasFocus) {
            callback(value)
        }
    }
}
