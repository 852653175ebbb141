package com.branevio.example;

import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.os.Looper;

import com.branevio.branevio.BraneVio;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;

/**
 * An app's use of BraneVio, with Robolectric standing in for the device. Run it against the
 * analytics-service stand-in as the README shows.
 */
@RunWith(RobolectricTestRunner.class)
public class TrackingExample {

    @Test
    public void run() throws Exception {
        // Copies Log output, such as the network call's failure messages, to standard output.
        ShadowLog.stream = System.out;
        Context context = RuntimeEnvironment.getApplication();

        BraneVio.initialize(context, "example-api-key");
        BraneVio.track("level_started", "1");
        BraneVio.track("button_pressed");
        BraneVio.shutdown();

        // Lets the main looper take the answers as the calls come back.
        for (int i = 0; i < 50; i++) {
            // Fifty rounds of 100 ms leave about five seconds for the answers before the test
            // returns.
            Thread.sleep(100);
            shadowOf(Looper.getMainLooper()).idle();
        }
    }
}
