package com.sellerel.mscriptssampleapp;

import android.app.Application;

import androidx.work.Configuration;
import androidx.work.WorkManager;

import com.albertsons.android.R;
import com.radiusnetworks.flybuy.sdk.FlyBuyCore;
import com.radiusnetworks.flybuy.sdk.notify.NotifyManager;
import com.radiusnetworks.flybuy.sdk.pickup.PickupManager;
import com.radiusnetworks.flybuy.sdk.presence.PresenceManager;

import java.util.UUID;

/**
 * The app's process start: configures the SDK parts from the resource settings, also when Android
 * starts the process for a receiver or a worker without MainActivity.
 */
public class MainApplication extends Application {

    @Override
    public void onCreate() {
        super.onCreate();
        // Where the start-up provider has not run, WorkManager (the SDK's sync and analytics work)
        // is initialised here.
        if (!WorkManager.isInitialized()) {
            WorkManager.initialize(this, new Configuration.Builder().build());
        }
        FlyBuyCore.INSTANCE.configure(this, getString(R.string.flybuy_app_token), getString(R.string.flybuy_base_url));
        NotifyManager.Companion.getInstance().configure(this);
        PickupManager.Companion.getInstance().configure(this);
        PresenceManager.Companion.getInstance().configure(this, UUID.fromString(getString(R.string.presence_uuid)));
    }
}
