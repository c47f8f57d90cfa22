/*
 * Checks the SDK's entry points outside the chat screen: the init variants, the Unity entry, push
 * handling, registration and settings. Each test starts a local chat server whose /control/state
 * lists the device-info records, called users, that it received for a bundle and device. Device
 * info is posted asynchronously, so users is read through waitForUsers, which polls until the
 * expected count is reached. volleyDispatchers counts Volley's network threads, so a test can show
 * that a resend reuses the existing request queue. push builds the data payload that
 * handleFirebaseMessage reads.
 */
package com.alvolor.helpchatter;

import static com.alvolor.StandIns.BUNDLE_ID;
import static com.alvolor.StandIns.OTHER_APP_KEY;
import static com.alvolor.StandIns.OTHER_BUNDLE_ID;
import static com.alvolor.StandIns.http;
import static com.alvolor.StandIns.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;

import com.alvolor.StandIns;
import com.android.volley.NetworkDispatcher;
import com.unity3d.player.UnityPlayer;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class HelpchatterInitTest {
    @Rule
    public final StandIns standIns = new StandIns();

    private final Application app = RuntimeEnvironment.getApplication();
    private String server;

    @Before
    public void startServer() throws Exception {
        // Started before init runs in any test, so the device-info posts made by init have a
        // server to reach.
        server = StandIns.chatServer();
    }

    /** The device info the server holds for this device, oldest first. */
    private JSONArray users(String bundleId) throws Exception {
        // Records are returned in the order the server keeps them, so index 1 is the second post.
        return new JSONObject(http(server + "/control/state?bundleId=" + bundleId + "&deviceId=" + Helpchatter.getUDID(), null))
                .getJSONArray("users");
    }

    private void waitForUsers(String bundleId, int count) throws Exception {
        // A failed request counts as not yet, so the wait keeps polling until exactly count
        // records exist.
        waitFor(count + " device infos", () -> {
            try {
                return users(bundleId).length() == count;
            } catch (Exception e) {
                return false;
            }
        });
    }

    private static long volleyDispatchers() {
        // Counts live threads that are Volley NetworkDispatchers; an unchanged count after a send
        // means no new request queue was started.
        return Thread.getAllStackTraces().keySet().stream().filter(t -> t instanceof NetworkDispatcher).count();
    }

    /**
     * Only the bundle id varies between calls; the other fields are fixed.
     */
    private static Bundle push(String bundleId) {
        Bundle payload = new Bundle();
        payload.putString("bundleId", bundleId);
        payload.putString("userName", "alice");
        payload.putString("title", "Support");
        payload.putString("message", "We answered you");
        return payload;
    }

    @Test
    public void initSendsDeviceInfoOnceWithTheManifestKeyOrACustomOne() throws Exception {
        // Before init the app key is empty.
        assertEquals("", Helpchatter.getAppKey());
        Helpchatter chat = Helpchatter.init(app, BUNDLE_ID, "alice");
        // A second init returns the same instance and keeps the first bundle id and name.
        assertSame(chat, Helpchatter.init(app, OTHER_BUNDLE_ID, "bob"));
        assertEquals(BUNDLE_ID, chat.getBundleId());
        // init fills the app key from the manifest.
        assertEquals(StandIns.APP_KEY, Helpchatter.getAppKey());
        waitForUsers(BUNDLE_ID, 1);
        JSONObject info = users(BUNDLE_ID).getJSONObject(0);
        assertEquals("alice", info.getString("name"));
        assertEquals("1.0.2.8", info.getString("hv"));
        assertEquals("1.0", info.getString("appVersion"));
        assertEquals("0", info.getString("debug"));
        assertTrue(info.getString("os").endsWith("_35"));
        assertTrue(info.has("deviceModel"));
        Helpchatter.openHelpchatter();
        // The chat is started from the application context, so its intent must carry
        // FLAG_ACTIVITY_NEW_TASK.
        assertTrue((shadowOf(app).getNextStartedActivity().getFlags() & Intent.FLAG_ACTIVITY_NEW_TASK) != 0);

        String udid = Helpchatter.getUDID();
        // The device id is the same after the restart, so it is persisted rather than made anew on
        // each start.
        StandIns.restartProcess();
        Helpchatter.initWithCustomAppKey(app, OTHER_BUNDLE_ID, "alice", OTHER_APP_KEY);
        assertEquals(udid, Helpchatter.getUDID());
        waitForUsers(OTHER_BUNDLE_ID, 1);
    }

    @Test
    public void unityInitTakesTheUnityActivity() throws Exception {
        // With UnityPlayer.currentActivity unset, unityInit leaves the SDK uninitialised.
        Helpchatter.unityInit(BUNDLE_ID, "alice");
        assertFalse(Helpchatter.getInstance().isInit());

        // Once the Unity activity is set, unityInit uses it as the context.
        UnityPlayer.currentActivity = Robolectric.buildActivity(Activity.class).setup().get();
        Helpchatter.unityInit(BUNDLE_ID, "alice");
        assertTrue(Helpchatter.getInstance().isInit());
        waitForUsers(BUNDLE_ID, 1);
        Helpchatter.openHelpchatter();
        assertEquals(HelpchatterActivity.class.getName(), shadowOf(app).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void pushShowsANotificationOnlyWhenTheAppIsNotInFront() throws Exception {
        NotificationManager manager = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        // A push for the app's own package name posts nothing, while the one for BUNDLE_ID below
        // posts a notification.
        Helpchatter.handleFirebaseMessage(app, push(app.getPackageName()));
        assertEquals(0, shadowOf(manager).size());

        Helpchatter.handleFirebaseMessage(app, push(BUNDLE_ID));
        Notification notification = shadowOf(manager).getAllNotifications().get(0);
        assertEquals("We answered you", notification.extras.getString(Notification.EXTRA_TEXT));

        // The screen started from the notification's intent stays open and leaves the SDK set to
        // the pushed bundle id and user name.
        Intent tap = shadowOf(notification.contentIntent).getSavedIntent();
        HelpchatterActivity activity = Robolectric.buildActivity(HelpchatterActivity.class, tap).setup().get();
        assertFalse(activity.isFinishing());
        assertEquals(BUNDLE_ID, Helpchatter.getInstance().getBundleId());
        assertEquals("alice", Helpchatter.getInstance().getUsername());
        waitFor("the conversation", () -> activity.progressBar.getVisibility() == View.GONE);
    }

    @Test
    public void chatScreenWithoutInitCloses() {
        // Without init, onCreate finishes the screen at once.
        assertTrue(Robolectric.buildActivity(HelpchatterActivity.class).create().get().isFinishing());
    }

    @Test
    public void registerPushWithoutPlayServicesResendsTheStoredToken() throws Exception {
        // With no Play Services there is no token, so the first device info has no firebaseId.
        Helpchatter.initAndRegisterPush(app, BUNDLE_ID, "alice");
        waitForUsers(BUNDLE_ID, 1);
        assertFalse(users(BUNDLE_ID).getJSONObject(0).has("firebaseId"));

        // With a stored token, registerPush resends device info, and the token appears in a second
        // record.
        Helpchatter.getInstance().firebaseToken = "stored-token";
        Helpchatter.registerPush();
        waitForUsers(BUNDLE_ID, 2);
        assertEquals("stored-token", users(BUNDLE_ID).getJSONObject(1).getString("firebaseId"));
    }

    @Test
    public void settingsChangeTheUserNameAndTheAppInfo() throws Exception {
        // Calling setUsername before init is accepted.
        Helpchatter.setUsername("early");
        Helpchatter.init(app, BUNDLE_ID, "alice");
        Helpchatter.setUsername("bob");
        assertEquals("bob", Helpchatter.getInstance().getUsername());
        long dispatchers = volleyDispatchers();
        // A manual resend adds a second record with the current name and starts no extra
        // dispatcher threads.
        ApiClient.getInstance().sendBasicDeviceInfo(null);
        waitForUsers(BUNDLE_ID, 2);
        assertEquals(dispatchers, volleyDispatchers());
        assertEquals("bob", users(BUNDLE_ID).getJSONObject(1).getString("name"));

        // Before setAppInfo the app name has a default value.
        assertEquals("Pets Race", Helpchatter.getInstance().getAppName());
        // setAppInfo merges: the later JSON without appStoreLink updates the name and keeps the
        // earlier link.
        Helpchatter.getInstance().setAppInfo("{\"appName\":\"Game\",\"appStoreLink\":\"market://details?id=x\"}");
        Helpchatter.getInstance().setAppInfo("{\"appName\":\"Game 2\"}");
        assertEquals("Game 2", Helpchatter.getInstance().getAppName());
        assertEquals("market://details?id=x", Helpchatter.getInstance().getAppStoreLink());
    }
}
