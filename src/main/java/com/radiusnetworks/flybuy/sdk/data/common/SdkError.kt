package com.radiusnetworks.flybuy.sdk.data.common

/**
 * An error reported by the SDK. [code] is the HTTP status of a server answer, or negative for an
 * error found locally.
 */
open class SdkError(
    val code: Int,
    val description: String? = null,
    val exception: Throwable? = null
) {
    override fun toString(): String = "${javaClass.simpleName}(code=$code, description=$description)"

    companion object {
        /** A local failure with an exception: no server answer, or a failed device call. */
        const val LOCAL_EXCEPTION = -1
    }
}

fun Exception.toSdkError(): SdkError = SdkError(SdkError.LOCAL_EXCEPTION, message ?: toString(), this)
