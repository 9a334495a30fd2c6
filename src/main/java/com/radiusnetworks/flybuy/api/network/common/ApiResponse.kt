package com.radiusnetworks.flybuy.api.network.common

import java.io.IOException
import java.net.HttpURLConnection
import retrofit2.Response

/**
 * The outcome of one API call: a body, an empty 2xx answer, or an error with the HTTP status
 * (or [NO_RESPONSE] when no answer arrived).
 */
sealed class ApiResponse<T> {
    companion object {
        /** The code of an error for which no HTTP answer arrived. */
        const val NO_RESPONSE = -1

        fun <T> fromResponse(response: Response<T>): ApiResponse<T> {
            if (!response.isSuccessful) {
                val message = response.errorBody()?.string()?.takeIf { it.isNotBlank() } ?: response.message()
                return ApiErrorResponse(response.code(), message)
            }
            val body = response.body()
            return if (body == null || response.code() == HttpURLConnection.HTTP_NO_CONTENT) ApiEmptyResponse() else ApiSuccessResponse(body)
        }

        fun <T> fromException(e: IOException): ApiResponse<T> = ApiErrorResponse(NO_RESPONSE, e.message ?: e.toString())
    }
}

class ApiSuccessResponse<T>(val body: T) : ApiResponse<T>()

class ApiEmptyResponse<T> : ApiResponse<T>()

class ApiErrorResponse<T>(val code: Int, val message: String?) : ApiResponse<T>()
