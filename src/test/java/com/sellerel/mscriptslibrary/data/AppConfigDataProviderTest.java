/*
 * Tests AppConfigDataProvider against StandInServer. The answer helper starts the request and
 * pumps the main looper until either callback stores a string or ten seconds pass. With a config
 * seeded for sampleclient, onResponse must carry that config along with the phoneplatform,
 * appversion, clientname and featurecode fields. A 404 and a stopped server must both reach
 * onFailure with the message "failure".
 */
package com.sellerel.mscriptslibrary.data;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;

import com.google.gson.JsonObject;

import java.util.concurrent.atomic.AtomicReference;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import standin.StandInServer;

@RunWith(RobolectricTestRunner.class)
public class AppConfigDataProviderTest {

    /**
     * A set-up activity serves as the context handed to the provider.
     */
    private final Activity activity = Robolectric.buildActivity(Activity.class).setup().get();

    private String answer() throws InterruptedException {
        // AtomicReference lets the polling loop see a value set by the callback on whatever thread
        // it runs.
        AtomicReference<String> answer = new AtomicReference<>();
        new AppConfigDataProvider(activity).appConfig(new ServiceCallbackListener() {
            @Override
            public void onResponse(String response) {
                answer.set(response);
            }

            @Override
            public void onFailure(String message) {
                answer.set(message);
            }
        });
        // On time-out the helper returns null, and the assertions then fail on it.
        long end = System.currentTimeMillis() + 10_000;
        while (answer.get() == null && System.currentTimeMillis() < end) {
            // Idling the main looper runs callbacks posted to it, and the sleep gives background
            // network work time between rounds.
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(20);
        }
        return answer.get();
    }

    @Test
    public void postsTheConfigRequestAndHandsOnTheAnswer() throws Exception {
        StandInServer server = StandInServer.shared();
        server.reset();
        JsonObject config = new JsonObject();
        config.addProperty("pickupEnabled", true);
        // The seeded client is sampleclient, the clientname the answer is expected to carry.
        server.setClientConfig("sampleclient", config);

        String answer = answer();

        assertTrue(answer, answer.contains("\"pickupEnabled\":true"));
        assertTrue(answer, answer.contains("\"phoneplatform\":\"android\""));
        assertTrue(answer, answer.contains("\"appversion\":\"7.4.1700\""));
        assertTrue(answer, answer.contains("\"clientname\":\"sampleclient\""));
        assertTrue(answer, answer.contains("\"featurecode\":\"pickup\""));
    }

    @Test
    public void errorStatusGivesFailure() throws Exception {
        StandInServer.shared().reset(); // no config for the client: the server answers 404

        assertEquals("failure", answer());
    }

    @Test
    public void unreachableServerGivesFailure() throws Exception {
        // With the shared server stopped, the request cannot connect and gets the same "failure"
        // message as an error status.
        StandInServer.shared().stop();

        assertEquals("failure", answer());
    }
}
