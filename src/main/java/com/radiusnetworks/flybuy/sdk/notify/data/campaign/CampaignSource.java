package com.radiusnetworks.flybuy.sdk.notify.data.campaign;

import com.radiusnetworks.flybuy.api.model.NotifyCampaign;
import com.radiusnetworks.flybuy.sdk.data.common.SdkError;

import java.util.List;

import kotlin.Unit;
import kotlin.jvm.functions.Function2;

/**
 * Results arrive through a two-argument callback that takes the campaign list and an SdkError.
 */
public interface CampaignSource {
	void fetchCampaigns(
		Function2<? super List<NotifyCampaign>, ? super SdkError, Unit> block);
}
