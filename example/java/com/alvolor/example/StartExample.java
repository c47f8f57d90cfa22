/*
 * Runs a scripted game session under Robolectric. It starts the two local servers, launches the
 * game activity, and calls the plug-ins' static methods in the order a game script would. It then
 * opens the chat screen and waits on the main looper until the chat has loaded and the session log
 * has reached the server. Finally it prints the splash text, the root check, the log lines tagged
 * "Unity" and "StandIn", both servers' control state and the chat rows.
 */
package com.alvolor.example;

import static com.alvolor.StandIns.http;
import static com.alvolor.StandIns.logs;
import static com.alvolor.StandIns.waitFor;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.alvolor.StandIns;
import com.alvolor.helpchatter.ChatMessage;
import com.alvolor.helpchatter.Helpchatter;
import com.alvolor.helpchatter.HelpchatterActivity;
import com.alvolor.helpchatter.MessageManager;
import com.alvolor.helpchatter.R;
import com.alvolor.unityplugin.UnityPlayerCustomActivity;
import com.alvolor.unityplugin.ironsource.IronSourcePlugin;
import com.alvolor.unityplugin.kalogs.KaLogsPlugin;
import com.alvolor.unityplugin.localytics.LocalyticsPlugin;
import com.alvolor.unityplugin.rootbeer.RootbeerPlugin;

import java.time.Duration;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.Result;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * The start command's example: Android (Robolectric) starts the game's activity, and this plays
 * Unity's part, calling the plug-ins as the game's scripts would. Then it prints what Unity, the
 * stand-in servers and the chat screen received.
 */
@RunWith(RobolectricTestRunner.class)
public class StartExample {
    /**
     * Exits with 0 when the test passed and 1 otherwise, after printing each failure's stack
     * trace, so a calling script can check the exit status.
     */
    public static void main(String[] args) {
        Result result = new JUnitCore().run(StartExample.class);
        result.getFailures().forEach(failure -> System.out.println(failure.getTrace()));
        System.exit(result.wasSuccessful() ? 0 : 1);
    }

    /**
     * Advances the paused main looper's clock by millis and runs every task that falls due in that
     * time; clock(2000) runs what was scheduled within the next two seconds.
     */
    private static void clock(long millis) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }

    @Test
    public void playUnitysPart() throws Exception {
        // Both servers are started first because these calls set the helpchatter.server and
        // ka.server system properties that the plug-ins' requests read.
        String chatServer = StandIns.chatServer();
        String kaServer = StandIns.kaServer();

        Intent launch = new Intent(RuntimeEnvironment.getApplication(), UnityPlayerCustomActivity.class)
                .putExtra("LocalClickData", "daily-reward");
        // setup() takes the activity through create, start and resume, with the launch intent and
        // its "LocalClickData" extra.
        UnityPlayerCustomActivity game = Robolectric.buildActivity(UnityPlayerCustomActivity.class, launch).setup().get();
        clock(2000);
        UnityPlayerCustomActivity.setLoadingBarProgress(60);
        clock(3000);

        KaLogsPlugin.initPlugin("com.alvolor.petsrace", "player-udid", "1.0", "A");
        KaLogsPlugin.logEvent("Level Up", "Game Play");
        IronSourcePlugin.initIronSource("ironsource-app-key");
        if (IronSourcePlugin.isAdAvailable()) {
            IronSourcePlugin.watchAd();
        }
        LocalyticsPlugin.tagEvent("Race Won", "{\"pet\":\"cat\",\"place\":1}");
        boolean rooted = RootbeerPlugin.isRooted();

        // The bundle id is the one chatServer registered together with the manifest's app key.
        Helpchatter.unityInit(StandIns.BUNDLE_ID, "player");
        Helpchatter.setInitMessage("Hi! How can we help?", "Support");
        Helpchatter.openHelpchatter();
        // Robolectric records the intent that openHelpchatter started without launching it, so the
        // chat activity is built here from that intent.
        HelpchatterActivity chat = Robolectric.buildActivity(HelpchatterActivity.class,
                shadowOf(game).getNextStartedActivity()).setup().get();
        waitFor("the chat", () -> chat.findViewById(R.id.progressBar_loading).getVisibility() == View.GONE);
        // A request that fails while the log is still on its way counts as not yet. Polling goes
        // on until the server's state text contains "levelup" or ten seconds pass.
        waitFor("the session log", () -> {
            try {
                return http(kaServer + "/control/state", null).contains("levelup");
            } catch (Exception e) {
                return false;
            }
        });
        ViewGroup splash = game.findViewById(android.R.id.content);
        // The fifth child of the content view is read as a TextView before destroySplashView runs,
        // so the text it held then can be printed.
        String progress = ((TextView) splash.getChildAt(4)).getText().toString();
        UnityPlayerCustomActivity.destroySplashView();
        // Runs the work that destroySplashView posted to the main looper, before the children are
        // counted.
        shadowOf(Looper.getMainLooper()).idle();

        System.out.println("\n== Loading bar: " + progress + " before destroySplashView; splash views after it: "
                + (splash.getChildCount() - 1));
        System.out.println("== RootbeerPlugin.isRooted() = " + rooted);
        System.out.println("== Unity received:");
        logs("Unity").forEach(line -> System.out.println("  " + line));
        System.out.println("== Stand-in SDKs received:");
        logs("StandIn").forEach(line -> System.out.println("  " + line));
        // toString(2) indents the JSON by two spaces, and the replace adds two more to each line,
        // so the block sits under its heading.
        System.out.println("== Ka server accepted:\n  " + new JSONObject(http(kaServer + "/control/state", null)).toString(2).replace("\n", "\n  "));
        // The chat server is asked for this bundle and for the device id that Helpchatter reports.
        System.out.println("== Chat server holds for this device:\n  " + new JSONObject(http(chatServer + "/control/state?bundleId="
                + StandIns.BUNDLE_ID + "&deviceId=" + Helpchatter.getUDID(), null)).toString(2).replace("\n", "\n  "));
        System.out.println("== Chat screen rows:");
        // Reads the shared MessageManager's list directly; date titles are printed as a marker,
        // since their body and sender are empty.
        for (ChatMessage message : MessageManager.getInstance().messages) {
            System.out.println("  " + (message.isDateTitle() ? "[date title]" : message.getSender().getText() + ": " + message.getBody()));
        }
    }
}
