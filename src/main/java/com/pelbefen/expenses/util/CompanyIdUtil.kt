/*
 * Resolves the company id. It first asks the account authenticator for the client of the current
 * account, and only when that yields null or empty does it fall back to the client of the stored
 * environment's user. The authenticator is consulted only once preferences report that the app is
 * ready to be used.
 */
package com.pelbefen.expenses.util

import android.content.Context

import com.google.api.client.util.Strings
import com.pelbefen.account.AccountAuthenticator
import com.pelbefen.expenses.preference.ExpensesDynamicPreference
import com.pelbefen.expenses.preference.ExpensesPreferenceManager
import com.pelbefen.expenses.webservice.ExpensesWebservice

class CompanyIdUtil(context: Context) {

    val context = context

    fun getCompanyId(): String {
        var companyId = getCompanyIdFromAuthenticator()
        if (Strings.isNullOrEmpty(companyId)) {
            companyId = getCompanyIdFromEnvironment()
        }
        return companyId
    }

    /**
     * Returns an empty string when the app is not ready, which makes getCompanyId take the
     * environment fallback.
     */
    private fun getCompanyIdFromAuthenticator(): String {
        val preferenceManager = ExpensesPreferenceManager(context)
        if (preferenceManager.isAppReadyToBeUsed(ExpensesWebservice.USES_EXTRA_STEP)) {
            val accountAuthenticator = AccountAuthenticator(context, ExpensesWebservice.getAccountSelector())
            return accountAuthenticator.getClient(preferenceManager.getCurrentAccountName())
        }
        return ""
    }

    private fun getCompanyIdFromEnvironment(): String {
        val environment = ExpensesDynamicPreference.getEnvironment(context)
        return environment.user.client
    }

}
