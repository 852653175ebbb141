/*
 * Drives the BraneVio facade against an in-process AnalyticsService and checks, from the JSON
 * bodies the service recorded, which Cygnus calls were sent, in what order and with what
 * parameters. Each test starts a fresh service and runs network calls at once, then calls idle()
 * so their results reach the tracker. The tests cover ordering, a kept device id, offline queuing
 * and failed calls.
 */
package com.branevio.branevio;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Looper;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import stubs.AnalyticsService;

/**
 * BraneVio keeps one Tracker per process while each test gets a new application, so every test
 * leaves the queue empty for the next.
 */
@RunWith(RobolectricTestRunner.class)
public class BraneVioTest {

    @Before
    public void setUp() throws Exception {
        // Each test binds a new service to the same fixed port, so tearDown must stop it before
        // the next test starts one.
        mService = new AnalyticsService();
        mContext = RuntimeEnvironment.getApplication();
        // The network calls run on the test's thread; their results wait on the main looper.
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
    }

    @After
    public void tearDown() {
        mService.stop();
    }

    @Test
    public void eventsReachTheServiceInOrderAndLeaveTheQueue() throws Exception {
        BraneVio.initialize(mContext, "key-1");
        // Delivers the answers to the calls initialize made before more events are tracked.
        idle();
        // The quote and backslash make the asserts below check that tag and value come through
        // JSON escaping unchanged.
        BraneVio.track("level \"2\"", "C:\\3");
        BraneVio.track("tap");
        BraneVio.shutdown();
        idle();

        List<JSONObject> calls = calls();
        assertEquals(5, calls.size());
        JSONObject init = calls.get(0);
        assertEquals("2.0", init.getString("jsonrpc"));
        assertEquals("Cygnus.Initialize", init.getString("method"));
        assertEquals("android VANILLA_ICE_CREAM", init.getJSONObject("params").getString("os"));
        String identifier = init.getJSONObject("params").getString("identifier");
        // Expected Track calls after the Initialize call; a null value is not checked, and a track
        // with no value must send an empty string.
        String[][] tracked = {{"APP_START", null}, {"level \"2\"", "C:\\3"}, {"tap", ""}, {"APP_STOP", null}};
        for (int i = 0; i < tracked.length; i++) {
            assertEquals("Cygnus.Track", calls.get(i + 1).getString("method"));
            JSONObject params = calls.get(i + 1).getJSONObject("params");
            assertEquals(tracked[i][0], params.getString("tag"));
            assertEquals("key-1", params.getString("apikey"));
            assertEquals(identifier, params.getString("identifier"));
            if (tracked[i][1] != null) {
                assertEquals(tracked[i][1], params.getString("value"));
            }
        }
        String session = calls.get(1).getJSONObject("params").getString("value");
        // 36 characters is the length of a UUID in text form, and APP_START and APP_STOP must
        // carry the same session value.
        assertEquals(36, session.length());
        assertEquals(session, calls.get(4).getJSONObject("params").getString("value"));

        // Nothing is left to send.
        BraneVio.publish();
        idle();
        // The count stays at five, so rows already answered are not sent again.
        assertEquals(5, mService.calls.size());
    }

    @Test
    public void deviceIdIsKeptAcrossStarts() throws Exception {
        BraneVio.initialize(mContext, "key");
        idle();
        // A second initialize stands for a restart, giving four calls with the Initialize calls at
        // positions 0 and 2, both carrying the identifier stored in the files directory.
        BraneVio.initialize(mContext, "key");
        idle();

        String stored = new String(Files.readAllBytes(new File(mContext.getFilesDir(), ".com.branevio.identifier").toPath()));
        List<JSONObject> calls = calls();
        assertEquals(4, calls.size());
        assertEquals(stored, calls.get(0).getJSONObject("params").getString("identifier"));
        assertEquals(stored, calls.get(2).getJSONObject("params").getString("identifier"));
    }

    @Test
    public void offlineEventsStayForALaterPublish() throws Exception {
        // The current network info is kept so it can be restored; while there is no active
        // network, publish must send nothing.
        ConnectivityManager connectivityManager = mContext.getSystemService(ConnectivityManager.class);
        NetworkInfo online = connectivityManager.getActiveNetworkInfo();
        shadowOf(connectivityManager).setActiveNetworkInfo(null);
        BraneVio.initialize(mContext, "key");
        BraneVio.track("offline");
        BraneVio.publish();
        idle();
        assertTrue(mService.calls.isEmpty());

        shadowOf(connectivityManager).setActiveNetworkInfo(online);
        BraneVio.publish();
        idle();
        // Once online, all three queued calls go out in order, the offline event third.
        assertEquals(3, mService.calls.size());
        assertEquals("offline", calls().get(2).getJSONObject("params").getString("tag"));
    }

    @Test
    public void failedCallsKeepTheirEventsForALaterPublish() throws Exception {
        // With no service listening, the calls from initialize fail to connect; the new service
        // then answers every call with an error, so nothing is recorded and the events must still
        // be queued for the last publish.
        mService.stop();
        BraneVio.initialize(mContext, "key");
        idle();

        mService = new AnalyticsService();
        mService.answerErrors = true;
        BraneVio.publish();
        idle();
        assertTrue(mService.calls.isEmpty());

        mService.answerErrors = false;
        BraneVio.publish();
        idle();
        List<JSONObject> calls = calls();
        assertEquals(2, calls.size());
        assertEquals("Cygnus.Initialize", calls.get(0).getString("method"));
        assertEquals("APP_START", calls.get(1).getJSONObject("params").getString("tag"));
    }

    private List<JSONObject> calls() throws Exception {
        List<JSONObject> calls = new ArrayList<>();
        for (String body : mService.calls) {
            calls.add(new JSONObject(body));
        }
        return calls;
    }

    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    private AnalyticsService mService;
    private Application mContext;
}
