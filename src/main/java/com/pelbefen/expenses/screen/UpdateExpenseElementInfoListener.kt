/*
 * A private function object for views whose invoke leaves the view untouched.
 */
package com.pelbefen.expenses.screen

import android.view.View

private object UpdateExpenseElementInfoListener : (View) -> Unit {
    override fun invoke(p1: View) {
    }
}
