/*
 * Holds a beacon region for a campaign, where major and minor may be null.
 */
package com.radiusnetworks.flybuy.sdk.notify.model

import java.util.UUID

data class NotifyBeaconRegion(val campaignId: Int,
                              val uuid: UUID,
                              val major: Int?,
                              val minor: Int?
)
