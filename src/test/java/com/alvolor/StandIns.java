/*
 * Starts each Node server of stubs/servers at most once per JVM and points a system property at
 * it. It also offers helpers for HTTP calls, for waiting on the main looper and for reading logs.
 * As a JUnit rule it resets static fields by reflection over SINGLETONS. restartProcess clears
 * every row but the first, so stored preferences survive; after() then clears the first row too.
 */
package com.alvolor;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.lang.reflect.Field;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.function.BooleanSupplier;
import java.util.stream.Collectors;

import org.junit.rules.ExternalResource;
import org.robolectric.shadows.ShadowLog;

/**
 * Test helpers: the stand-in servers of stubs/servers (started once per JVM on 127.0.0.1, with the
 * settings pointed at them), plain HTTP calls to their control endpoints, waiting on the main
 * looper, and a rule that clears the singletons after each test, since the JVM outlives every
 * Robolectric application.
 */
public final class StandIns extends ExternalResource {
    /**
     * BUNDLE_ID and APP_KEY are registered with the chat server as one app, and the OTHER pair as
     * a second.
     */
    public static final String BUNDLE_ID = "com.example.game";
    /** The app key the manifest gives; com.example.other has a key of its own. */
    public static final String APP_KEY = "YOUR_HELPCHATTER_APP_KEY";
    public static final String OTHER_BUNDLE_ID = "com.example.other";
    public static final String OTHER_APP_KEY = "other-app-key";

    /**
     * Base URLs of the running servers, null until each is first started.
     */
    private static String chat;
    private static String ka;

    public static synchronized String chatServer() throws Exception {
        if (chat == null) {
            chat = start("chat-server.js", "--app", BUNDLE_ID + "=" + APP_KEY + "=Example Game",
                    "--app", OTHER_BUNDLE_ID + "=" + OTHER_APP_KEY);
        }
        // Set on every call, not only on the first start, so the property holds the URL whenever
        // this returns.
        System.setProperty("helpchatter.server", chat);
        return chat;
    }

    public static synchronized String kaServer() throws Exception {
        if (ka == null) {
            ka = start("ka-server.js");
        }
        // ka.server is KaHttpRequestLoopJ.KA_SERVER_PROPERTY, so encoded Ka requests go to this
        // server.
        System.setProperty("ka.server", ka);
        return ka;
    }

    private static String start(String script, String... args) throws Exception {
        // Port 0 lets the server pick a free port, which it reports on its first output line.
        List<String> command = new ArrayList<>(Arrays.asList("node", "stubs/servers/" + script, "--port", "0"));
        command.addAll(Arrays.asList(args));
        // Error output is merged in, so a startup error shows up as the line quoted in the
        // exception.
        Process process = new ProcessBuilder(command).redirectErrorStream(true).start();
        // The server process is destroyed when the JVM exits.
        Runtime.getRuntime().addShutdownHook(new Thread(process::destroy));
        String line = new BufferedReader(new InputStreamReader(process.getInputStream())).readLine();
        if (line == null || !line.startsWith("listening ")) {
            throw new IllegalStateException(script + " did not start: " + line);
        }
        return "http://127.0.0.1:" + line.substring("listening ".length());
    }

    /** GET, or POST of a JSON body when body is not null; returns the answer's text. */
    public static String http(String url, String body) throws Exception {
        HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
        if (body != null) {
            // Enabling output makes HttpURLConnection send a POST instead of its default GET.
            connection.setDoOutput(true);
            connection.setRequestProperty("Content-Type", "application/json");
            try (OutputStream out = connection.getOutputStream()) {
                out.write(body.getBytes(StandardCharsets.UTF_8));
            }
        }
        // An error status makes getInputStream throw, so callers get an exception rather than the
        // error page. Lines are joined with \n, with no trailing newline.
        try (BufferedReader in = new BufferedReader(new InputStreamReader(connection.getInputStream(), StandardCharsets.UTF_8))) {
            return in.lines().collect(Collectors.joining("\n"));
        }
    }

    /** Runs the main looper until the condition holds; fails after 10 s. */
    public static void waitFor(String what, BooleanSupplier condition) throws Exception {
        long end = System.currentTimeMillis() + 10_000;
        while (true) {
            // Idling first runs the tasks posted to the main looper before each check.
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.getAsBoolean()) {
                return;
            }
            // The deadline is checked after the condition, so a condition that holds on the last
            // round still passes.
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("timed out waiting for " + what);
            }
            // Sleeping gives other threads time to post their results.
            Thread.sleep(10);
        }
    }

    /** The messages logged under a tag, oldest first. */
    public static List<String> logs(String tag) {
        // ShadowLog keeps what android.util.Log recorded during the test.
        return ShadowLog.getLogsForTag(tag).stream().map(item -> item.msg).collect(Collectors.toList());
    }

    /**
     * Each row is a class name followed by the static fields to reset; row 0, the preferences, is
     * skipped by restartProcess.
     */
    private static final String[][] SINGLETONS = {
            {"com.alvolor.sharedlibs.core.UserDefaults", "PREFERENCES", "EDITOR"},
            {"com.alvolor.sharedlibs.kaSesionLogs.KaSessionLogs", "sharedInstance"},
            {"com.alvolor.sharedlibs.crashlogger.KaCrashLogger", "sharedInstance"},
            {"com.alvolor.unityplugin.UnityPlayerCustomActivity", "instance"},
            {"com.alvolor.unityplugin.ironsource.IronSourcePlugin", "isCallLoadInterstitial"},
            {"com.alvolor.unityplugin.tenjin.TenjinPlugin", "cachedActivity"},
            {"com.ironsource.mediationsdk.IronSource", "appKey", "interstitialReady"},
            {"com.unity3d.player.UnityPlayer", "currentActivity"},
            {"com.alvolor.helpchatter.Helpchatter", "instance", "initialized", "appContext"},
            {"com.alvolor.helpchatter.ApiClient", "instance"},
            {"com.alvolor.helpchatter.SocketIoHelper", "instance", "lastTypingTime"},
            {"com.alvolor.helpchatter.MessageManager", "instance"},
            {"com.alvolor.helpchatter.HelpchatterUtils", "instance"},
            {"com.alvolor.helpchatter.PhotoViewActivity", "pendingMessage"},
    };

    /**
     * The handler in place before the test, restored in after().
     */
    private Thread.UncaughtExceptionHandler defaultHandler;

    @Override
    protected void before() {
        defaultHandler = Thread.getDefaultUncaughtExceptionHandler();
    }

    @Override
    protected void after() {
        Thread.setDefaultUncaughtExceptionHandler(defaultHandler);
        restartProcess();
        // The preferences row is cleared last, after every other singleton.
        clear(SINGLETONS[0]);
    }

    /** As a new process of the app: every singleton is new, the storage stays. */
    public static void restartProcess() {
        // disconnect is called on the current instance before the loop below clears its field.
        com.alvolor.helpchatter.SocketIoHelper.getInstance().disconnect();
        for (int i = 1; i < SINGLETONS.length; i++) {
            clear(SINGLETONS[i]);
        }
    }

    private static void clear(String[] singleton) {
        try {
            Class<?> owner = Class.forName(singleton[0]);
            for (int i = 1; i < singleton.length; i++) {
                Field field = owner.getDeclaredField(singleton[i]);
                field.setAccessible(true);
                Class<?> type = field.getType();
                // Booleans become false, longs 0 and any other field null. A field of another
                // primitive type would make set throw IllegalArgumentException, so only boolean,
                // long and reference fields may be listed.
                field.set(null, type == boolean.class ? (Object) false : type == long.class ? (Object) 0L : null);
            }
        } catch (ReflectiveOperationException e) {
            // A renamed class or field fails the test here instead of being skipped.
            throw new IllegalStateException(e);
        }
    }
}
