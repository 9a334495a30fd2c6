package com.radiusnetworks.flybuy.sdk.data.common

import android.content.Context
import com.radiusnetworks.flybuy.api.network.common.ApiEmptyResponse
import com.radiusnetworks.flybuy.api.network.common.ApiErrorResponse
import com.radiusnetworks.flybuy.api.network.common.ApiResponse
import com.radiusnetworks.flybuy.api.network.common.ApiSuccessResponse

/**
 * Runs [call] on the calling thread (call it off the main thread), shows the raw response to
 * [handle], then gives [complete] the body mapped by [mapper] or an [SdkError]: the HTTP status
 * of an error answer, or [SdkError.LOCAL_EXCEPTION] when no answer arrived.
 */
@Suppress("UNUSED_PARAMETER")
fun <T, R> executeApi(
    context: Context,
    call: () -> ApiResponse<T>,
    mapper: (T) -> R,
    handle: ((ApiResponse<T>) -> Unit)? = null,
    complete: ((R?, SdkError?) -> Unit)?,
) {
    val response = try {
        call()
    } catch (e: Exception) {
        complete?.invoke(null, e.toSdkError())
        return
    }
    handle?.invoke(response)
    when (response) {
        is ApiSuccessResponse -> complete?.invoke(mapper(response.body), null)
        is ApiEmptyResponse -> complete?.invoke(null, null)
        is ApiErrorResponse -> complete?.invoke(null, SdkError(response.code, response.message))
    }
}
