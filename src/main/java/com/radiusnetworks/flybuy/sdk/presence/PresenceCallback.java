package com.radiusnetworks.flybuy.sdk.presence;

/**
 * Callback for location notifications from the SDK.
 */
public interface PresenceCallback {
    /**
     * Callback indicates an exit transition for location monitoring
     */
    public void onExit();

    /**
     * Callback indicates an entrance transition for location monitoring
     */
    public void onEnter();
}
