/*
 * Source of notify campaigns, reporting the result or an error through an optional callback.
 */
package com.radiusnetworks.flybuy.sdk.notify.data.campaign

import com.radiusnetworks.flybuy.api.model.NotifyCampaign
import com.radiusnetworks.flybuy.sdk.data.common.SdkError

internal interface CampaignSource {
    fun fetchCampaigns(callback: ((List<NotifyCampaign>?, SdkError?) -> Unit)?)
}
