package com.radiusnetworks.flybuy.sdk.logging

import android.util.Log

/*
 * SDK logging to android.util.Log. The tag is the simple class name of the object that logs;
 * [verbose] marks a message as detail and is written into it.
 */

private fun tagOf(obj: Any): String =
    obj.javaClass.simpleName.ifEmpty { obj.javaClass.name.substringAfterLast('.') }.take(23)

private fun write(obj: Any, verbose: Boolean, priority: Int, message: String?, e: Throwable? = null) {
    val text = listOfNotNull(message, e?.let { Log.getStackTraceString(it) }).joinToString("\n")
    Log.println(priority, tagOf(obj), if (verbose) "[verbose] $text" else text)
}

fun Any.logv(verbose: Boolean, message: String) = write(this, verbose, Log.VERBOSE, message)

fun Any.logd(verbose: Boolean, message: String) = write(this, verbose, Log.DEBUG, message)

fun Any.logi(verbose: Boolean, message: String) = write(this, verbose, Log.INFO, message)

fun Any.loge(verbose: Boolean, message: String) = write(this, verbose, Log.ERROR, message)

fun Any.loge(verbose: Boolean, e: Throwable?, message: String? = null) =
    write(this, verbose, Log.ERROR, message ?: e?.message, e)

fun Any.logwtf(verbose: Boolean, message: String) = write(this, verbose, Log.ASSERT, message)

@JvmName("logvOf") fun logv(obj: Any, verbose: Boolean, message: String) = obj.logv(verbose, message)

@JvmName("logdOf") fun logd(obj: Any, verbose: Boolean, message: String) = obj.logd(verbose, message)
