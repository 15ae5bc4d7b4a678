/*
 * Sends each finished text change to a callback, but skips changes that leave the field empty
 * while it lacks focus.
 */
package com.pelbefen.expenses.screen

import android.text.Editable
import android.text.TextWatcher
import android.widget.EditText

class TextListener(private val text: EditText, private val callback: (String) -> Unit) : TextWatcher {
    override fun afterTextChanged(s: Editable?) {
        val hasFocus = text.hasFocus()

        if (s.toString().isNotEmpty() || hasFocus) {
            callback.invoke(s.toString())
        }
    }

    /**
     * Only afterTextChanged reacts; these two callbacks do nothing.
     */
    override fun beforeTextChanged(s: CharSequence?, start: Int,count: Int, after: Int) {}
    override fun onTextChanged(s: CharSequence?, start: Int, before: Int,count: Int){}
}
