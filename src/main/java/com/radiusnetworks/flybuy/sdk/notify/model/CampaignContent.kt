/*
 * Turns the API's campaign content into the SDK model. It wraps the notification and parses the
 * metadata JSON string into a string map, and a parse failure leaves the metadata null instead of
 * throwing.
 */
package com.radiusnetworks.flybuy.sdk.notify.model

import com.google.gson.Gson
import com.radiusnetworks.flybuy.api.model.NotifyCampaignContent
import com.radiusnetworks.flybuy.sdk.logging.loge

data class CampaignContent(
    val notification: CampaignNotification,
    val deepLinkUrl: String?,
    val metadata: Map<String, String>?
) {
    companion object {
        @Suppress("UNCHECKED_CAST")
        fun fromContent(content: NotifyCampaignContent) =
            CampaignContent(
                notification = CampaignNotification(content.notification),
                deepLinkUrl = content.deepLinkUrl,
                metadata = content.metadata?.let { metadata ->
                    try {
                        // Gson parses the JSON into a generic Map. The cast checks only that the
                        // result is a Map, not the types of its keys or values, and any other
                        // result type becomes null.
                        Gson().fromJson(metadata, Map::class.java) as? Map<String, String>
                    } catch (e: Exception) {
                        // Invalid JSON is logged and gives null metadata, so building the content
                        // still succeeds.
                        loge(verbose = true, message = "Invalid metadata! Expected map, received $metadata")
                        null
                    }
                }
            )
    }
}
