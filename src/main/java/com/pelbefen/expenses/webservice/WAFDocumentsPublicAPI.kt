/*
 * Declares two multipart document upload endpoints, both sending a fixed X-Parent-Access-Id header
 * and returning a DocumentAPIResponse as an RxJava 2 Observable. create builds a Retrofit client
 * on the environment's public API base URI and version with only an authentication interceptor.
 * That interceptor's header value is computed once from the current account at creation time.
 */
package com.pelbefen.expenses.webservice

import android.content.Context

import com.google.gson.GsonBuilder
import com.pelbefen.account.AccountAuthenticator
import com.pelbefen.expenses.entity.waf.DocumentAPIResponse
import com.pelbefen.expenses.interceptor.AuthenticationInterceptor
import com.pelbefen.expenses.preference.ExpensesDynamicPreference
import com.pelbefen.expenses.preference.ExpensesPreferenceManager

import io.reactivex.Observable

import java.util.concurrent.TimeUnit

import okhttp3.Credentials
import okhttp3.MultipartBody
import okhttp3.OkHttpClient

import retrofit2.Retrofit
import retrofit2.adapter.rxjava2.RxJava2CallAdapterFactory
import retrofit2.converter.gson.GsonConverterFactory
import retrofit2.http.Headers
import retrofit2.http.Multipart
import retrofit2.http.POST
import retrofit2.http.Part
import retrofit2.http.Path
import retrofit2.http.Query

interface WAFDocumentsPublicAPI {

    /**
     * Retrofit leaves docIdsToRemove out of the URL when it is null and skips a null document
     * part.
     */
    @Multipart
    @Headers("X-Parent-Access-Id: TT140")
    @POST("waf-documents/{externalTransactionId}")
    fun saveDocument(@Path("externalTransactionId") externalTransactionId: String, @Query("docIdsToRemove") docIdsToRemove: String?, @Part document: MultipartBody.Part?): Observable<DocumentAPIResponse>


    /**
     * Unlike TravelExpensesPublicAPI, the path ids here are strings, and no companyId is sent.
     */
    @Multipart
    @Headers("X-Parent-Access-Id: TT140")
    @POST("waf-documents/{transactionNumber}/expenseLines/{expenseLineId}/receipts")
    fun saveExpenseLineDocument(@Path("transactionNumber") transactionNumber: String, @Path("expenseLineId") expenseLineId: String, @Part document: MultipartBody.Part?): Observable<DocumentAPIResponse>


    companion object {
        // No ErrorInterceptor is added here, so HTTP errors reach subscribers without going
        // through an IError callback as in TravelExpensesPublicAPI.
        fun create(context: Context): WAFDocumentsPublicAPI {

            val environment = ExpensesDynamicPreference.getEnvironment(context)

            // Uses the same zone-less date pattern as TravelExpensesPublicAPI, so dates in
            // responses parse in the device's default time zone.
            val gson = GsonBuilder()
                    .setDateFormat("yyyy-MM-dd'T'HH:mm:ss")
                    .create()

            val httpClient = OkHttpClient.Builder()
            httpClient.addInterceptor(AuthenticationInterceptor(getAuthenticationHeaderValue(context)))
            // Both timeouts are 30 seconds, matching TravelExpensesPublicAPI.
            httpClient.connectTimeout(30, TimeUnit.SECONDS).readTimeout(30, TimeUnit.SECONDS)

            val retrofit = Retrofit.Builder()
                    .addCallAdapterFactory(RxJava2CallAdapterFactory.create())
                    .addConverterFactory(GsonConverterFactory.create(gson))
                    .baseUrl(environment.system.publicApiBaseUri + environment.system.publicApiVersion + "/")
                    .client(httpClient.build())
                    .build()

            return retrofit.create(WAFDocumentsPublicAPI::class.java)
        }

        // Uses a bearer token when one is stored, else Basic credentials from the username and
        // password, and is empty when the app is not ready. It is computed once per create call.
        private fun getAuthenticationHeaderValue(context: Context): String {
            var headerValue = ""
            val preferenceManager = ExpensesPreferenceManager(context)
            if (preferenceManager.isAppReadyToBeUsed(ExpensesWebservice.USES_EXTRA_STEP)) {
                val accountAuthenticator = AccountAuthenticator(context, ExpensesWebservice.getAccountSelector())
                val accountName = preferenceManager.getCurrentAccountName()
                if (accountAuthenticator.getAccessToken(accountName).isNullOrEmpty()) {
                    headerValue = Credentials.basic(accountAuthenticator.getUsername(accountName), accountAuthenticator.getPassword(accountName))
                } else {
                    headerValue = "Bearer " + accountAuthenticator.getAccessToken(accountName)
                }
            }

            return headerValue
        }
    }
}
