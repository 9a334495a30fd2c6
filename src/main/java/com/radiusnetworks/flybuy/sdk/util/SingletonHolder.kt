package com.radiusnetworks.flybuy.sdk.util

/**
 * Holds the one instance of a class, created on first use from the argument of that call.
 */
open class SingletonHolder<out T, in A>(creator: (A) -> T) {
    private var creator: ((A) -> T)? = creator

    @Volatile
    private var instance: T? = null

    fun getInstance(arg: A): T {
        instance?.let { return it }
        return synchronized(this) {
            instance ?: creator!!(arg).also {
                instance = it
                creator = null
            }
        }
    }

    /** For holders whose argument is Unit. */
    @Suppress("UNCHECKED_CAST")
    fun getInstance(): T = getInstance(Unit as A)
}
