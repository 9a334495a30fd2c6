package com.radiusnetworks.flybuy.sdk.notify.data.sites;

import com.radiusnetworks.flybuy.sdk.data.common.SdkError;
import com.radiusnetworks.flybuy.sdk.notify.room.domain.Site;

import java.util.List;

import kotlin.Unit;
import kotlin.jvm.functions.Function2;

public interface SiteLocator {
	/**
	 * Finds sites within radius of the given coordinates and delivers them, or an error, through
	 * block.
	 */
	void findSites(double latitude, double longitude, float radius,
		Function2<? super List<Site>, ? super SdkError, Unit> block);
}
