/*
 * Reads the token at request time, so a token set by a later initialize is sent on the next
 * request. header() replaces any earlier X-App-Token.
 */
package com.radiusnetworks.flybuy.api.network.interceptors

import com.radiusnetworks.flybuy.api.FlyBuyApi
import okhttp3.Interceptor
import okhttp3.Response

/** Sends the app token on every request. */
class AppTokenInterceptor : Interceptor {
    override fun intercept(chain: Interceptor.Chain): Response =
        chain.proceed(chain.request().newBuilder().header("X-App-Token", FlyBuyApi.appToken).build())
}
