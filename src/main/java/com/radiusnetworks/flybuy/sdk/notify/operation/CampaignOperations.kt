/*
 * Answers notification-campaign questions by reading local campaign, site and area-of-interest
 * stores, and hands remote campaign and nearby-site lookups straight through to their sources with
 * the caller's callback. Each local read runs inside runBlocking, so the calling thread waits
 * until the suspend call finishes. getPendingCampaigns is the central filter: it combines
 * schedule, beacon targeting and the stored shown-timestamp. filterCampaignsForBeacon and
 * buildBeaconRegions both start from its result. markCampaignShown writes the timestamp that later
 * pending checks read, so calling it removes a campaign from later results.
 */
package com.radiusnetworks.flybuy.sdk.notify.operation

import com.radiusnetworks.flybuy.api.model.NotifyCampaign
import com.radiusnetworks.flybuy.api.model.NotifyCampaignTargetingType
import com.radiusnetworks.flybuy.api.model.NotifyRepeatability
import com.radiusnetworks.flybuy.sdk.data.beacons.BeaconIdentifiers
import com.radiusnetworks.flybuy.sdk.data.common.SdkError
import com.radiusnetworks.flybuy.sdk.notify.NotifyManager
import com.radiusnetworks.flybuy.sdk.notify.data.areaofinterest.AreaOfInterestRepository
import com.radiusnetworks.flybuy.sdk.notify.data.campaign.CampaignRepository
import com.radiusnetworks.flybuy.sdk.notify.data.campaign.CampaignSource
import com.radiusnetworks.flybuy.sdk.notify.data.sites.SiteLocator
import com.radiusnetworks.flybuy.sdk.notify.data.sites.SiteRepository
import com.radiusnetworks.flybuy.sdk.notify.model.NotifyBeaconRegion
import com.radiusnetworks.flybuy.sdk.notify.room.domain.Campaign
import com.radiusnetworks.flybuy.sdk.notify.room.domain.Site
import com.radiusnetworks.flybuy.sdk.notify.room.domain.isWithinSchedule
import com.radiusnetworks.flybuy.sdk.util.isToday
import kotlinx.coroutines.runBlocking
import org.threeten.bp.Instant

/**
 * Blocking access to the locally stored campaigns, sites and areas of interest,
 * plus the remote campaign and site lookups.
 */
internal class CampaignOperations(
    private val localCampaignsRepository: CampaignRepository,
    private val localSitesRepository: SiteRepository,
    private val localAreaOfInterestRepository: AreaOfInterestRepository,
    private val remoteCampaignsRepository: CampaignSource,
    private val remoteSitesRepository: SiteLocator,
) {

    /**
     * Starts from pending campaigns only. A beacon_site campaign is kept for any sighted beacon.
     * An area-of-interest campaign is kept when its area's beaconMajor equals the sighted major.
     * The minor identifier is never compared.
     */
    fun filterCampaignsForBeacon(beaconIdentifiers: BeaconIdentifiers): List<Campaign> {
        val campaigns = mutableListOf<Campaign>()

        for (campaign in getPendingCampaigns()) {
            when (campaign.targetingType) {
                NotifyCampaignTargetingType.beacon_site -> {
                    campaigns.add(campaign)
                }
                NotifyCampaignTargetingType.beacon_area_of_interest -> {
                    // A campaign without an area id cannot be matched, so it is skipped rather
                    // than failing.
                    val areaId = campaign.interestAreaId ?: continue
                    val area = runBlocking { localAreaOfInterestRepository.getAreaOfInterest(areaId) }
                    if (area?.beaconMajor == beaconIdentifiers.major) campaigns.add(campaign)
                }
                else -> { /* skip non-beacon campaigns */ }
            }
        }

        return campaigns
    }

    fun clearLocalCampaigns() {
        runBlocking { localCampaignsRepository.clearCampaigns() }
    }

    /**
     * Runs asynchronously through the source. The result goes only to the callback and is not
     * stored locally here.
     */
    fun fetchRemoteCampaigns(callback: (campaigns: List<NotifyCampaign>?, e: SdkError?) -> Unit) {
        remoteCampaignsRepository.fetchCampaigns(callback)
    }

    fun fetchNearbySites(
        latitude: Double,
        longitude: Double,
        radius: Float,
        callback: (sites: List<Site>?, e: SdkError?) -> Unit
    ) {
        remoteSitesRepository.findSites(latitude, longitude, radius, callback)
    }

    fun isCampaignDatedToday(campaignId: Int): Boolean {
        // A campaign with no stored timestamp counts as not shown today, so the method returns
        // false.
        val timestamp = runBlocking { localCampaignsRepository.getTimestamp(campaignId) } ?: return false
        return timestamp.isToday()
    }

    fun getCampaign(campaignId: Int): Campaign? {
        return runBlocking { localCampaignsRepository.getCampaign(campaignId) }
    }

    fun getGeofenceApproachCampaigns(): List<Campaign> {
        // Unlike the beacon path, this ignores the shown-timestamp. A geofence campaign stays in
        // the list for as long as it is within its schedule.
        return getAllCampaigns().filter {
            it.isWithinSchedule() && it.targetingType == NotifyCampaignTargetingType.geofence_approach
        }
    }

    fun getAllCampaigns(): List<Campaign> {
        return runBlocking { localCampaignsRepository.getAllCampaigns() }
    }

    fun getCampaignTimestamp(campaignId: Int): Instant? {
        return runBlocking { localCampaignsRepository.getTimestamp(campaignId) }
    }

    fun getSite(siteId: Int): Site? {
        return runBlocking { localSitesRepository.getSite(siteId) }
    }

    fun getAllSites(): List<Site> {
        return runBlocking { localSitesRepository.getAllSites() }
    }

    // Beacon-targeted campaigns within their schedule that have not been shown yet
    // (today for daily campaigns, ever for one-time campaigns)
    fun getPendingCampaigns(): List<Campaign> {
        // Every campaign costs up to one blocking timestamp read, so the total cost grows with the
        // number of stored campaigns.
        return getAllCampaigns().filter { campaign ->
            val inSchedule = campaign.isWithinSchedule()

            val beaconTargeted =
                (campaign.targetingType == NotifyCampaignTargetingType.beacon_site)
                    ||
                (campaign.targetingType == NotifyCampaignTargetingType.beacon_area_of_interest)

            // The when has no else branch, so it must cover every repeatability value. For
            // example, a daily campaign shown yesterday is pending again today, while a once
            // campaign shown at any time is never pending again.
            val notShown =
                when (campaign.repeatability) {
                    NotifyRepeatability.daily -> !isCampaignDatedToday(campaign.id)
                    NotifyRepeatability.once -> getCampaignTimestamp(campaign.id) == null
                }

            inSchedule && beaconTargeted && notShown
        }
    }

    /**
     * Scans every stored site's campaignIds list, so a campaign listed on two sites returns both.
     */
    fun getSitesContaining(campaignId: Int): List<Site> {
        return getAllSites().filter { site -> site.campaignIds.contains(campaignId) }
    }

    /**
     * Build beacon regions for campaigns that are within-schedule and pending display
     */
    fun buildBeaconRegions(): List<NotifyBeaconRegion> {
        // Without a loaded config or a beacon UUID, no regions can be described, so an empty list
        // is returned instead of an error.
        val config = NotifyManager.getInstance().config ?: return emptyList()
        val beaconUUID = config.beaconUUID ?: return emptyList()

        return getPendingCampaigns().mapNotNull { campaign ->
            when (campaign.targetingType) {
                // The site region carries only the UUID, with major and minor left null. The
                // campaign id is passed as the first argument.
                NotifyCampaignTargetingType.beacon_site -> {
                    NotifyBeaconRegion(
                        campaign.id,
                        beaconUUID,
                        null,
                        null,
                    )
                }
                NotifyCampaignTargetingType.beacon_area_of_interest -> {
                    // A missing area id or a missing stored area drops the campaign from the
                    // regions instead of producing a region without a major.
                    val areaId = campaign.interestAreaId ?: return@mapNotNull null
                    val area = runBlocking { localAreaOfInterestRepository.getAreaOfInterest(areaId) } ?: return@mapNotNull null
                    NotifyBeaconRegion(
                        campaign.id,
                        beaconUUID,
                        area.beaconMajor,
                        null,
                    )
                }
                else -> null
            }
        }
    }

    /**
     * Stamps the current instant. The next getPendingCampaigns call then excludes this campaign:
     * until the date changes for daily campaigns, and permanently for once campaigns.
     */
    fun markCampaignShown(campaignId: Int) {
        runBlocking { localCampaignsRepository.setTimestamp(campaignId, Instant.now()) }
    }

    fun reloadCampaigns() {
        runBlocking { localCampaignsRepository.reloadCampaigns() }
    }

    fun purgeCampaigns() {
        runBlocking { localCampaignsRepository.purgeCampaigns() }
    }

}
