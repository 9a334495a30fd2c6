/*
 * Carries a NotifyErrorType as an SdkError with that type's code and description.
 */
package com.radiusnetworks.flybuy.sdk.notify.data.error

import com.radiusnetworks.flybuy.sdk.data.common.SdkError

class NotifyError(val type: NotifyErrorType) : SdkError(type.code, type.description)
