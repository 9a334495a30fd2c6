package com.radiusnetworks.flybuy.sdk.data.common

/** How a spot identifier is typed in. */
enum class InputType {
    ALPHANUMERIC,
    NUMERIC;

    companion object {
        /** The constant named [value], ignoring case; null for null or an unknown name. */
        fun from(value: String?): InputType? = values().firstOrNull { it.name.equals(value, ignoreCase = true) }
    }
}
