/*
 * Starts MainActivity against StandInServer seeded from stubs/standin/seed.json. shownText pumps
 * the main looper until the first view under the content root shows text, for up to ten seconds.
 * The test then checks that the text holds the clientname and supportPhone of the config the
 * server answers. forgetNotify runs after each test.
 */
package com.sellerel.mscriptssampleapp;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.view.ViewGroup;
import android.widget.TextView;

import com.google.gson.JsonParser;

import com.radiusnetworks.flybuy.sdk.notify.NotifyTestSupportKt;

import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import standin.StandInServer;

/** The app's start, against the stand-in on this machine; also the README's start command. */
@RunWith(RobolectricTestRunner.class)
@Config(application = MainApplication.class)
public class MainActivityTest {

    @After
    public void tearDown() {
        // Runs after each test, so whatever forgetNotify resets does not carry into the next test.
        NotifyTestSupportKt.forgetNotify();
    }

    /** Waits for the activity's view to show an answer, running the main looper meanwhile. */
    static String shownText(TextView view) throws InterruptedException {
        // After ten seconds the current text is returned even if empty, and the assertions then
        // fail with it as their message.
        long end = System.currentTimeMillis() + 10_000;
        while (view.getText().length() == 0 && System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(20);
        }
        return view.getText().toString();
    }

    @Test
    public void startShowsTheAppConfigTheServerAnswers() throws Exception {
        StandInServer server = StandInServer.shared();
        server.reset();
        // The seed path is relative to the working directory of the test run.
        server.seed(JsonParser.parseString(Files.readString(Path.of("stubs/standin/seed.json"))).getAsJsonObject());

        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        // The first child of android.R.id.content is the view the activity set, expected here to
        // be a TextView.
        ViewGroup content = activity.findViewById(android.R.id.content);
        String shown = shownText((TextView) content.getChildAt(0));

        // Printed so that the test output shows what the activity displayed.
        System.out.println("MainActivity shows: " + shown);
        assertTrue(shown, shown.contains("\"clientname\":\"sampleclient\""));
        assertTrue(shown, shown.contains("\"supportPhone\":\"555-0100\""));
    }
}
