/*
 * Declares Retrofit endpoints for travel expense claims, their expense lines and receipts, travel
 * types and attribute values, each returned as an RxJava 2 Observable. The companion's create
 * builds a client on the environment's public API base URI plus version. It attaches an
 * authentication interceptor whose header is computed once from the current account, and an error
 * interceptor that reports to the given IError. Because the header string is fixed when create
 * runs, a token or account change needs a new instance.
 */
package com.pelbefen.expenses.webservice

import android.content.Context

import com.google.gson.GsonBuilder
import com.google.gson.JsonArray
import com.pelbefen.account.AccountAuthenticator
import com.pelbefen.expenses.entity.travel.AttributeValue
import com.pelbefen.expenses.entity.travel.Claim
import com.pelbefen.expenses.entity.travel.DocumentUpload
import com.pelbefen.expenses.entity.travel.Receipt
import com.pelbefen.expenses.entity.travel.TravelType
import com.pelbefen.expenses.interceptor.AuthenticationInterceptor
import com.pelbefen.expenses.interceptor.ErrorInterceptor
import com.pelbefen.expenses.preference.ExpensesDynamicPreference
import com.pelbefen.expenses.preference.ExpensesPreferenceManager
import com.pelbefen.interfaces.IError

import io.reactivex.Observable

import java.util.concurrent.TimeUnit

import okhttp3.Credentials
import okhttp3.OkHttpClient
import okhttp3.ResponseBody

import retrofit2.Retrofit
import retrofit2.adapter.rxjava2.RxJava2CallAdapterFactory
import retrofit2.converter.gson.GsonConverterFactory
import retrofit2.http.Body
import retrofit2.http.DELETE
import retrofit2.http.GET
import retrofit2.http.Header
import retrofit2.http.PATCH
import retrofit2.http.POST
import retrofit2.http.Path
import retrofit2.http.Query

interface TravelExpensesPublicAPI {

    @GET("me/travel-expenses")
    fun travelExpensesForCompany(@Query("active") active: Boolean, @Query("companyId") companyId: String): Observable<List<Claim>>

    @GET("me/travel-expenses/{transactionNumber}")
    fun getClaim(@Path("transactionNumber") transactionNumber: Long, @Query("companyId") companyId: String): Observable<Claim>

    @POST("me/travel-expenses")
    fun createClaim(@Body travelExpense: Claim): Observable<Claim>

    /**
     * The expense ids go in a single importExpenseIds query value, formatted by the caller.
     */
    @POST("me/travel-expenses/{transactionNumber}/expenseLines")
    fun linkExpensesToClaim(@Path("transactionNumber") transactionNumber: Long, @Query("importExpenseIds") importExpensesIds: String): Observable<Claim>

    /**
     * Sends patchValue, a JSON array of patch operations, with a json-patch content type by
     * default. Kotlin callers can leave contentType out, and Retrofit then uses this header in
     * place of the JSON type the Gson converter would set.
     */
    @PATCH("me/travel-expenses/{transactionNumber}")
    fun updateClaim(@Path("transactionNumber") transactionNumber: Long, @Query("companyId") companyId: String, @Body patchValue: JsonArray, @Header("Content-Type") contentType: String = "application/json-patch+json"): Observable<Claim>

    @DELETE("me/travel-expenses/{transactionNumber}")
    fun deleteClaim(@Path("transactionNumber") transactionNumber: Long, @Query("companyId") companyId: String): Observable<ResponseBody>

    /**
     * select and filter are passed through as raw query values, and their syntax is left to the
     * caller.
     */
    @GET("objects/travel-types")
    fun travelType(@Query("companyId") companyId: String, @Query("select") select: String, @Query("filter") filter: String): Observable<List<TravelType>>

    // region Accounting information
    @GET("objects/attribute-values")
    fun getAccountingInformation(@Query("companyId") companyId: String, @Query("select") select: String, @Query("filter") filter: String): Observable<List<AttributeValue>>
    // endregion

    // region Receipts
    @POST("me/travel-expenses/{transactionNumber}/expenseLines/{expenseLineId}/receipts")
    fun addReceipt(@Path("transactionNumber") transactionNumber: Long, @Path("expenseLineId") expenseLineId: Int, @Body newDocument: DocumentUpload): Observable<Receipt>

    @DELETE("me/travel-expenses/{transactionNumber}/expenseLines/{expenseLineId}/receipts/{receiptId}")
    fun deleteReceipt(@Path("transactionNumber") transactionNumber: Long, @Path("expenseLineId") expenseLineId: Int, @Path("receiptId") receiptId: String, @Query("companyId") companyId: String): Observable<ResponseBody>
    // endregion

    companion object {
        // ignoreUnprocessableEntityError defaults to false and is only forwarded to
        // ErrorInterceptor.
        fun create(context: Context,
                   errorCallback: IError,
                   ignoreUnprocessableEntityError: Boolean = false): TravelExpensesPublicAPI {
            val environment = ExpensesDynamicPreference.getEnvironment(context)

            // Dates are written and parsed as yyyy-MM-dd'T'HH:mm:ss with no zone part, so Gson
            // applies the device's default time zone.
            val gson = GsonBuilder()
                    .setDateFormat("yyyy-MM-dd'T'HH:mm:ss")
                    .create()

            val httpClient = OkHttpClient.Builder()
            // OkHttp runs application interceptors in the order they were added. ErrorInterceptor
            // therefore sees the request after AuthenticationInterceptor has handled it, and it
            // sees the response first.
            httpClient.addInterceptor(AuthenticationInterceptor(getAuthenticationHeaderValue(context)))
            httpClient.addInterceptor(ErrorInterceptor(context, errorCallback, ignoreUnprocessableEntityError))
            // Connect and read each time out after 30 seconds, while the write timeout keeps
            // OkHttp's default.
            httpClient.connectTimeout(30, TimeUnit.SECONDS).readTimeout(30, TimeUnit.SECONDS)

            val retrofit = Retrofit.Builder()
                    .addCallAdapterFactory(RxJava2CallAdapterFactory.create())
                    .addConverterFactory(GsonConverterFactory.create(gson))
                    .baseUrl(environment.system.publicApiBaseUri + environment.system.publicApiVersion + "/")
                    .client(httpClient.build())
                    .build()

            return retrofit.create(TravelExpensesPublicAPI::class.java)
        }

        // Prefers a bearer token, and when the stored access token is null or empty it falls back
        // to Basic credentials built from the account's username and password. If the app is not
        // ready, the empty string is what reaches AuthenticationInterceptor.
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
