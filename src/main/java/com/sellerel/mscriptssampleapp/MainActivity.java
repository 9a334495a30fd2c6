package com.sellerel.mscriptssampleapp;

import android.app.Activity;
import android.os.Bundle;
import android.widget.TextView;

import androidx.work.Configuration;
import androidx.work.WorkManager;

import com.albertsons.android.R;
import com.radiusnetworks.flybuy.sdk.FlyBuyCore;
import com.radiusnetworks.flybuy.sdk.notify.NotifyManager;
import com.radiusnetworks.flybuy.sdk.pickup.PickupManager;
import com.radiusnetworks.flybuy.sdk.presence.PresenceManager;
import com.sellerel.mscriptslibrary.data.AppConfigDataProvider;
import com.sellerel.mscriptslibrary.data.ServiceCallbackListener;

import java.util.UUID;

/**
 * The app's start: configures the SDK parts from the resource settings, hands its launch intent to
 * Notify (campaign notifications open this activity), then asks for the app config and shows the
 * answer.
 */
public class MainActivity extends Activity {

    private TextView configView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        configView = new TextView(this);
        setContentView(configView);

        // Where the start-up provider has not run, WorkManager (the SDK's sync and analytics work)
        // is initialised here.
        if (!WorkManager.isInitialized()) {
            WorkManager.initialize(this, new Configuration.Builder().build());
        }
        FlyBuyCore.INSTANCE.configure(this, getString(R.string.flybuy_app_token), getString(R.string.flybuy_base_url));
        NotifyManager.Companion.getInstance().configure(this);
        PickupManager.Companion.getInstance().configure(this);
        PresenceManager.Companion.getInstance().configure(this, UUID.fromString(getString(R.string.presence_uuid)));

        NotifyManager.Companion.getInstance().handleNotification(getIntent());

        new AppConfigDataProvider(this).appConfig(new ServiceCallbackListener() {
            @Override
            public void onResponse(String response) {
                runOnUiThread(() -> configView.setText(response));
            }

            @Override
            public void onFailure(String message) {
                runOnUiThread(() -> configView.setText(message));
            }
        });
    }
}
