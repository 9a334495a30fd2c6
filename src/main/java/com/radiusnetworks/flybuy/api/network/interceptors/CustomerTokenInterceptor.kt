/*
 * A blank token skips the header entirely, so a request made before any login, or after the token
 * is cleared, goes out with no customer header. The token is read fresh on each request.
 */
package com.radiusnetworks.flybuy.api.network.interceptors

import com.radiusnetworks.flybuy.api.FlyBuyApi
import okhttp3.Interceptor
import okhttp3.Response

/** Sends the customer token when one is set. */
class CustomerTokenInterceptor : Interceptor {
    override fun intercept(chain: Interceptor.Chain): Response {
        val token = FlyBuyApi.customerApiToken
        if (token.isBlank()) return chain.proceed(chain.request())
        return chain.proceed(chain.request().newBuilder().header("X-Customer-Token", token).build())
    }
}
