/*
 * Lets each request proceed, and when a response fails, reports a readable message through the
 * error callback while still returning an equivalent response to the caller. Failed GET requests
 * to the claim list path pass through without any report. The body is read once into a string,
 * which handleError inspects: a 401 with the login feature enabled broadcasts a login intent, no
 * network shows a stored title, a 422 is parsed as a claim, and anything else as a message object.
 */
package com.pelbefen.expenses.interceptor

import android.content.Context
import android.content.Intent
import android.text.TextUtils
import com.google.gson.Gson
import com.google.gson.GsonBuilder
import com.google.gson.JsonSyntaxException
import com.pelbefen.expenses.entity.travel.Claim
import com.pelbefen.expenses.entity.travel.ExpenseLine
import com.pelbefen.expenses.entity.travel.ObjectMessage
import com.pelbefen.expenses.preference.ExpensesDynamicPreference
import com.pelbefen.interfaces.IError
import com.pelbefen.preference.DynamicPreference
import com.pelbefen.util.GeneralFunctionality
import okhttp3.Interceptor
import okhttp3.Response
import okhttp3.ResponseBody

class ErrorInterceptor(private val context: Context, private val errorCallback: IError, private val ignoreUnprocessableEntityError: Boolean) : Interceptor {

    companion object {
        private const val CLAIM_REQUEST = "/me/travel-expenses?"
        private const val GET = "GET"
    }

    override fun intercept(chain: Interceptor.Chain): Response {
        //Try request
        val originalResponse = chain.proceed(chain.request())

        //Handle Error
        if (!originalResponse.isSuccessful && !isRetrievingClaimRequest(originalResponse)) {
            //The response body can only be read once, so it is rebuilt after reading the message
            val body: ResponseBody? = originalResponse.body()
            // An absent body becomes an empty string, so handleGeneralError falls back to the HTTP
            // status message.
            val bodyString = body?.string() ?: ""
            //Return a new resource
            val contentType = body?.contentType()

            handleError(originalResponse.code(), bodyString, originalResponse.message())

            // A new body is built from the saved string because string() has already consumed the
            // original one.
            return originalResponse.newBuilder().body(ResponseBody.create(contentType, bodyString)).build()
        }

        return originalResponse
    }

    private fun handleError(errorCode: Int, bodyString: String, responseMessage: String) {
        // Order matters: a 401 goes to login before the network check, and the network check runs
        // before the 422 branch, so an offline 422 shows the connection title instead.
        if (errorCode == 401 && DynamicPreference.hasIdsEnabled(context)) {
            context.sendBroadcast(Intent("com.pelbefen.OPEN_LOGIN"))
        } else if (!GeneralFunctionality.isNetworkAvailable(context)) {
            showError(ExpensesDynamicPreference.getTitle(context, 284))
        } else if (errorCode == 422) {
            // With ignoring enabled, a 422 reports nothing at all.
            if (!ignoreUnprocessableEntityError) {
                handleUnprocessableEntityError(bodyString)
            }
        } else {
            handleGeneralError(if (bodyString.isEmpty()) responseMessage else bodyString)
        }
    }

    private fun handleUnprocessableEntityError(message: String) {
        try {
            val preferences = GsonBuilder().setDateFormat("yyyy-MM-dd'T'HH:mm:ss").create()
            val claimError = preferences.fromJson<Claim>(message, Claim::class.java)
            // Messages are gathered from all expense lines: first plain error texts, each followed
            // by a newline, then description messages, then currency code messages, joined without
            // separators.
            if (claimError != null && claimError.expenseLines?.isNotEmpty() == true) {
                var finalNotificationText = ""

                claimError.expenseLines.filter { it.error.isNotEmpty() }
                        .forEach { finalNotificationText += "${it.error}\n" }

                claimError.expenseLines.filter { it.notificationMessages?.description != null }
                        .forEach { it.notificationMessages?.description?.let { it.forEach { i19nValue -> finalNotificationText += i19nValue.message } } }

                claimError.expenseLines.filter { it.notificationMessages?.currencyCode != null }
                        .forEach { it.notificationMessages?.currencyCode?.let { it.forEach { i19nValue -> finalNotificationText += i19nValue.message } } }


                showError(finalNotificationText)
            }
        } catch (e: JsonSyntaxException) {
            // A body that is not valid claim JSON is shown as raw text.
            showError(message)
        }
    }

    private fun handleGeneralError(message: String) {
        try {
            // If the text parses as ObjectMessage, its message field is shown; a null parse
            // result, as for an empty string, shows the raw text instead.
            val objectMessage = Gson().fromJson(message, ObjectMessage::class.java)
            if (objectMessage != null) {
                    showError(objectMessage.message)
            } else {
                showError(message)
            }
        } catch (e: JsonSyntaxException) {
            showError(message)
        }
    }

    private fun showError(error: String?) {
        if (error != null) {
            errorCallback.showErrorMessage(error)
        }
    }

    /**
     * Checks if the request is related to retrieving claims
     */
    private fun isRetrievingClaimRequest(response: Response): Boolean {
        val url = response.request().url().toString()

        // Matches only GET requests whose full URL contains the claim path followed by a query
        // string.
        return url.contains(CLAIM_REQUEST) && TextUtils.equals(response.request().method(), GET)
    }
}
