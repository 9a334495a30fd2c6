package com.radiusnetworks.flybuy.sdk.presence

import com.radiusnetworks.flybuy.sdk.data.common.SdkError

/**
 * An error of the Presence API; its code is the [type]'s negative code.
 */
class PresenceError(val type: PresenceErrorType) : SdkError(type.code, type.description)
