/*
 * Checks whether an EditText is empty, callable from Java as EditTextUtil.isEmpty.
 */
@file:JvmName("EditTextUtil")

package com.pelbefen.util

import android.text.TextUtils
import android.widget.EditText

fun EditText?.isEmpty(): Boolean {
    // A null receiver or null text counts as empty.
    return TextUtils.isEmpty(this?.text)
}
