package com.sellerel.mscriptssampleapp;

import android.app.Activity;
import android.os.Bundle;
import android.widget.TextView;

import com.radiusnetworks.flybuy.sdk.notify.NotifyManager;
import com.sellerel.mscriptslibrary.data.AppConfigDataProvider;
import com.sellerel.mscriptslibrary.data.ServiceCallbackListener;

/**
 * The app's start screen: hands its launch intent to Notify (campaign notifications open this
 * activity), then asks for the app config and shows the answer. {@link MainApplication} has
 * configured the SDK.
 */
public class MainActivity extends Activity {

    private TextView configView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        configView = new TextView(this);
        setContentView(configView);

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
