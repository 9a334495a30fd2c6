package com.radiusnetworks.flybuy.api.network.interceptors

import okhttp3.Interceptor
import okhttp3.Response

/** Tells the server which client and version sends the request. */
class ClientHeaderInterceptor : Interceptor {
    override fun intercept(chain: Interceptor.Chain): Response =
        chain.proceed(chain.request().newBuilder().header("X-Client", CLIENT).build())

    private companion object {
        const val CLIENT = "android-sdk/1.0"
    }
}
