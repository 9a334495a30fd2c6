/*
 * Sets Accept on every request. header() replaces any value already there instead of adding a
 * second one.
 */
package com.radiusnetworks.flybuy.api.network.interceptors

import okhttp3.Interceptor
import okhttp3.Response

/** Asks for JSON answers. */
class AcceptJsonInterceptor : Interceptor {
    override fun intercept(chain: Interceptor.Chain): Response =
        chain.proceed(chain.request().newBuilder().header("Accept", "application/json").build())
}
