/*
 * Adds the given token as the authorization header to every outgoing request, replacing any
 * existing value, then sends the rebuilt request down the chain.
 */
package com.pelbefen.expenses.interceptor

import java.io.IOException
import okhttp3.Interceptor
import okhttp3.Request
import okhttp3.Response

class AuthenticationInterceptor(private val authToken: String) : Interceptor {

    @Throws(IOException::class)
    override fun intercept(chain: Interceptor.Chain): Response {
        val request = chain.request()

        val builder: Request.Builder = request.newBuilder().header("authorization", authToken)
        val newRequest: Request?
        newRequest = builder.build()

        return chain.proceed(newRequest)
    }
}
