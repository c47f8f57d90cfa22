/*
 * Tests the plugin that Unity calls for session events and crash logs. Both kinds are written to
 * cache files in app storage, sent to a local log server, and removed from the cache once
 * accepted. accepted reads what the server took for each kind, and the deserialize helpers read
 * the session-log map and the queued crash list straight from disk, so tests can check both the
 * server side and the local side. Each scenario starts UnityPlayerCustomActivity before initPlugin
 * and then waits with waitFor, since sending is asynchronous. The last test covers UserDefaults,
 * whose writes become visible only after synchronize.
 */
package com.alvolor.sharedlibs;

import static com.alvolor.StandIns.http;
import static com.alvolor.StandIns.logs;
import static com.alvolor.StandIns.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.os.Bundle;
import android.os.Looper;

import com.alvolor.StandIns;
import com.alvolor.sharedlibs.core.UserDefaults;
import com.alvolor.sharedlibs.kaSesionLogs.KaSessionLogs;
import com.alvolor.sharedlibs.kalogs.KaSessionLogsDeserializer;
import com.alvolor.sharedlibs.utils.KaObjectSerializer;
import com.alvolor.unityplugin.KaDataHandlingService;
import com.alvolor.unityplugin.UnityPlayerCustomActivity;
import com.alvolor.unityplugin.kalogs.KaLogsPlugin;

import java.time.Duration;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

@RunWith(RobolectricTestRunner.class)
public class KaLogsTest {
    @Rule
    public final StandIns standIns = new StandIns();

    private final Application app = RuntimeEnvironment.getApplication();

    private static JSONArray accepted(String kind) throws Exception {
        // kind is the name of an array in the server state, such as sessionLogs or crashLogs.
        return new JSONObject(http(StandIns.kaServer() + "/control/state", null)).getJSONArray(kind);
    }

    private static String lastLog(int fromEnd) throws Exception {
        JSONArray logs = accepted("sessionLogs");
        // fromEnd 1 is the newest accepted log, and 2 the one before it.
        return logs.getJSONObject(logs.length() - fromEnd).getString("log");
    }

    private HashMap<String, HashMap<String, String>> cachedSessionLogs() {
        // Reads the session-log cache file directly; callers check for null before using the map.
        return KaSessionLogsDeserializer.deserialize(app, "kaSessionLogsv2.sav");
    }

    @SuppressWarnings("unchecked")
    private ArrayList<HashMap<String, String>> queuedCrashLogs() {
        // The cast is unchecked because the serializer returns a plain Object.
        return (ArrayList<HashMap<String, String>>) KaObjectSerializer.getSharedInstance().deserialize(app, "kaCrashLogQueued.sav");
    }

    private void startGame() {
        // Started before initPlugin in every scenario.
        Robolectric.buildActivity(UnityPlayerCustomActivity.class).setup();
    }

    @Test
    public void sessionEventsReachTheServerWithTheirHash() throws Exception {
        StandIns.kaServer();
        // Counted first so that only the logs from this test are compared.
        int before = accepted("sessionLogs").length();
        startGame();
        KaLogsPlugin.initPlugin("app", "udid1", "1.0", "A");
        KaLogsPlugin.logEvent("Level Up", "Game Play");
        KaLogsPlugin.logEvent("Buy", "Shop", "{\"item\":\"hat\"}");
        waitFor("both events", () -> {
            try {
                return accepted("sessionLogs").length() == before + 2;
            } catch (Exception e) {
                return false;
            }
        });
        // Name and category are lowercased with spaces removed ("Level Up" becomes levelup) and
        // joined as key=value pairs separated by ";;;".
        assertEquals("event_category=gameplay;;;event_name=levelup", lastLog(2));
        String second = lastLog(1);
        // The event with JSON params also carries those params, device fields and logid=1.
        assertTrue(second, second.startsWith("event_category=shop;;;event_name=buy;;;"));
        for (String part : new String[] {";;;item=hat", ";;;device=", ";;;ios=", ";;;logid=1"}) {
            assertTrue(second, second.contains(part));
        }
        // Once both events are accepted, the cache file still exists but holds no entries.
        waitFor("an empty cache file", () -> cachedSessionLogs() != null && cachedSessionLogs().isEmpty());
    }

    @Test
    public void eventsWithoutServerStayCachedAndTheOldestGoesFirst() throws Exception {
        StandIns.kaServer();
        // With the server property cleared the plugin has nowhere to send, so the first event
        // stays in the cache.
        System.clearProperty("ka.server");
        startGame();
        KaLogsPlugin.initPlugin("app", "udid1", "1.0", "A");
        KaLogsPlugin.logEvent("First", "Test");
        // Idles the main looper so any work the plugin posted there runs before the wait on the
        // cache file.
        shadowOf(Looper.getMainLooper()).idle();
        waitFor("the cached event", () -> cachedSessionLogs() != null && cachedSessionLogs().size() == 1);

        // Restarting the server lets the next event's send also flush the cached one, oldest
        // first.
        StandIns.kaServer();
        KaLogsPlugin.logEvent("Second", "Test");
        waitFor("both events sent", () -> cachedSessionLogs() != null && cachedSessionLogs().isEmpty());
        assertEquals("event_category=test;;;event_name=first", lastLog(2));
        assertEquals("event_category=test;;;event_name=second", lastLog(1));
    }

    @Test
    public void aSecondSendingSlotDoesNotPostTheEventInFlightAgain() throws Exception {
        StandIns.kaServer();
        int before = accepted("sessionLogs").length();
        startGame();
        KaLogsPlugin.initPlugin("app", "udid1", "1.0", "A");
        // A cap of 2 lets a second send start while the first is in flight; the count below shows
        // the in-flight event is not posted twice.
        KaSessionLogs.getSharedInstance(app).sendingCap = 2;
        KaLogsPlugin.logEvent("First", "Cap");
        KaLogsPlugin.logEvent("Second", "Cap");
        waitFor("both events sent", () -> cachedSessionLogs() != null && cachedSessionLogs().isEmpty());
        assertEquals(before + 2, accepted("sessionLogs").length());
    }

    /** Two uncaught exceptions: only the first is logged and handed on. */
    private Throwable crash() throws Exception {
        List<Throwable> previous = new ArrayList<>();
        // Installed before initPlugin, so this handler is the one the plugin's handler hands
        // crashes on to.
        Thread.setDefaultUncaughtExceptionHandler((thread, ex) -> previous.add(ex));
        startGame();
        KaLogsPlugin.initPlugin("app", "udid1", "1.0", "A");
        for (String message : new String[] {"boom", "again"}) {
            // Each crash runs on its own thread, and join waits until the handlers have finished.
            Thread thread = new Thread(() -> {
                throw new IllegalStateException(message);
            });
            thread.start();
            thread.join();
        }
        assertEquals(1, previous.size());
        // The queue is read from its file right after the joins, so the crash was written to disk
        // inside the handler.
        assertEquals(1, queuedCrashLogs().size());
        return previous.get(0);
    }

    /** The crash ends the process: the game starts again. */
    private void restart() {
        // Memory state is reset while the queued crash file stays on disk.
        StandIns.restartProcess();
        startGame();
    }

    @Test
    public void uncaughtExceptionIsQueuedAndSentAtTheNextStart() throws Exception {
        StandIns.kaServer();
        int before = accepted("crashLogs").length();
        assertEquals("boom", crash().getMessage());
        String crashLog = queuedCrashLogs().get(0).get("crashLog");
        // The crash log is plain text with "key = value;" lines, and its reason gives the
        // exception class and message.
        for (String line : new String[] {"logId = 1;", "\ndate = ", "\nbuildVersion = 1.0;", "\nmodel = ",
                "\nuid = udid1;", "\nreason = java.lang.IllegalStateException: boom;", "\nstackTrace = \n"}) {
            assertTrue(crashLog, crashLog.contains(line));
        }

        restart();
        // The queued crash is sent after initPlugin on the new start, and the queue empties once
        // the server accepts it.
        KaLogsPlugin.initPlugin("app", "udid1", "1.0", "A");
        waitFor("the crash log sent", () -> queuedCrashLogs().isEmpty());
        // Index before is the first crash log accepted in this test.
        JSONObject sent = accepted("crashLogs").getJSONObject(before);
        assertEquals(crashLog, sent.getString("crashLog"));
        assertEquals("app", sent.getString("appName"));
    }

    @Test
    public void failedCrashLogIsResentEveryTenSecondsAtMostFiveTimes() throws Exception {
        // The server fails the next six crash-log posts with status 500.
        http(StandIns.kaServer() + "/control/fail?times=6", "");
        crash();
        restart();
        KaLogsPlugin.initPlugin("app", "udid1", "1.0", "A");
        // Each failure is logged, and idling ten seconds of main-looper time fires the next retry;
        // six attempts are the first send plus five retries, after which the plugin gives up.
        for (int attempt = 1; attempt <= 6; attempt++) {
            int failures = attempt;
            waitFor("failure " + attempt, () -> logs("KaCrashLogger").stream()
                    .filter(line -> line.equals("Crash log sending failed. Request error: 500.")).count() == failures);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(10));
        }
        assertTrue(logs("KaCrashLogger").contains("Max retry count"));
        // After giving up, the crash log stays queued.
        assertEquals(1, queuedCrashLogs().size());
    }

    @Test
    public void uploadServiceSendsQueuedCrashLogsAndStops() throws Exception {
        StandIns.kaServer();
        crash();
        // startCommand runs the service once; it stops itself right away while the upload still
        // completes.
        ServiceController<KaDataHandlingService> service = Robolectric.buildService(KaDataHandlingService.class).create().startCommand(0, 1);
        assertTrue(shadowOf(service.get()).isStoppedBySelf());
        waitFor("the crash log sent", () -> queuedCrashLogs().isEmpty());
    }

    @Test
    public void userDefaultsKeepTypedValuesBundlesAndRemovals() {
        UserDefaults.putBoolean("b", true);
        UserDefaults.putFloat("f", 1.5f);
        UserDefaults.putInt("i", 7);
        UserDefaults.putLong("l", 8L);
        UserDefaults.putString("s", "text");
        UserDefaults.putStringSet("set", Set.of("x"));
        // Written values are not visible until synchronize.
        assertFalse(UserDefaults.contains("i"));
        UserDefaults.synchronize();
        assertTrue(UserDefaults.getBoolean("b"));
        assertEquals(1.5f, UserDefaults.getFloat("f"), 0f);
        assertEquals(7, UserDefaults.getInt("i"));
        assertEquals(8L, UserDefaults.getLong("l"));
        assertEquals("text", UserDefaults.getString("s"));
        assertEquals(Set.of("x"), UserDefaults.getStringSet("set"));
        assertEquals("none", UserDefaults.getString("missing", "none"));

        Bundle bundle = new Bundle();
        bundle.putInt("level", 3);
        bundle.putString("pet", "cat");
        UserDefaults.putBundle("bundle", bundle);
        Bundle back = UserDefaults.getBundle("bundle");
        // Bundle values come back as strings, so the int 3 reads back as "3".
        assertEquals("3", back.getString("level"));
        assertEquals("cat", back.getString("pet"));
        // A missing key gives null.
        assertNull(UserDefaults.getBundle("missing"));

        // remove and clear also take effect only after synchronize.
        UserDefaults.remove("s");
        UserDefaults.synchronize();
        assertFalse(UserDefaults.contains("s"));
        UserDefaults.clear();
        UserDefaults.synchronize();
        assertFalse(UserDefaults.contains("i"));
    }
}
