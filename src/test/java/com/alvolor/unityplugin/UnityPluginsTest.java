/*
 * Drives UnityPlayerCustomActivity under Robolectric and checks the splash sequence, lifecycle
 * forwarding and the plugin bridges built on it. The splash is timed by the Choreographer, which
 * is paused at launch, so each test moves the main looper clock itself in frame-sized steps
 * through idle. Splash views are read by position over the Unity player. Most results are read
 * back from logs(tag): lines tagged "StandIn" name SDK calls, and lines tagged "Unity" name
 * UnitySendMessage calls.
 */
package com.alvolor.unityplugin;

import static com.alvolor.StandIns.logs;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.graphics.Bitmap;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Looper;
import android.provider.Settings;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.alvolor.StandIns;
import com.alvolor.unityplugin.ironsource.IronSourcePlugin;
import com.alvolor.unityplugin.localytics.LocalyticsPlugin;
import com.alvolor.unityplugin.rootbeer.RootbeerPlugin;
import com.alvolor.unityplugin.shareplugin.SharePlugin;
import com.alvolor.unityplugin.tenjin.TenjinPlugin;
import com.ironsource.mediationsdk.IronSource;
import com.ironsource.mediationsdk.logger.IronSourceError;
import com.ironsource.mediationsdk.sdk.InterstitialListener;
import com.scottyab.rootbeer.RootBeer;
import com.unity3d.player.UnityPlayer;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.lang.reflect.Field;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.stream.Collectors;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowChoreographer;
import org.robolectric.shadows.ShadowNetworkInfo;

@RunWith(RobolectricTestRunner.class)
public class UnityPluginsTest {
    @Rule
    public final StandIns standIns = new StandIns();

    private final Application app = RuntimeEnvironment.getApplication();

    /** Launches the host activity as Android does; the splash clock runs only when a test says so. */
    private ActivityController<UnityPlayerCustomActivity> launch(Intent intent) {
        // Pausing before setup means splash animations advance only when idle moves the main
        // looper clock.
        ShadowChoreographer.setPaused(true);
        return Robolectric.buildActivity(UnityPlayerCustomActivity.class, intent).setup();
    }

    private UnityPlayerCustomActivity launchPastLogo() {
        UnityPlayerCustomActivity activity = launch(new Intent(app, UnityPlayerCustomActivity.class)).get();
        // Two seconds take the splash past the logo. After the first second the logo is fully
        // shown; after the second it is gone and the loading screen is up.
        idle(1000);
        idle(1000);
        return activity;
    }

    /** Moves the clock a frame at a time: the paused Choreographer draws one frame per idleFor. */
    private static void idle(long millis) {
        for (long step; millis > 0; millis -= step) {
            // Steps are capped at 16 ms, one frame each. idle(1000) runs 62 steps of 16 ms and one
            // of 8; idle(33) runs 16, 16 and 1.
            step = Math.min(millis, 16);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(step));
        }
    }

    /** The views the activity added over the Unity player. */
    private static List<View> splashViews(Activity activity) {
        ViewGroup content = activity.findViewById(android.R.id.content);
        List<View> views = new ArrayList<>();
        // Index 0 is skipped. After the logo, index 0 is the background, 1 and 2 are the bar
        // images, 3 is the percent text and 4 is the loading text; text and barLevel index into
        // this list.
        for (int i = 1; i < content.getChildCount(); i++) {
            views.add(content.getChildAt(i));
        }
        return views;
    }

    private static String text(Activity activity, int index) {
        return ((TextView) splashViews(activity).get(index)).getText().toString();
    }

    private static int barLevel(Activity activity) {
        // The tests expect the level to be the percent times 100 on the 0 to 10000 drawable scale,
        // so 40% reads 4000.
        return ((ImageView) splashViews(activity).get(2)).getDrawable().getLevel();
    }

    private static List<String> pluginCalls() {
        // Localytics calls are already logged when the application is created, before any
        // activity. Dropping them leaves only the order of lifecycle forwarding.
        return logs("StandIn").stream().filter(call -> !call.startsWith("Localytics.")).collect(Collectors.toList());
    }

    @Test
    public void launchStoresClickDataRunsTheSplashAndForwardsTheLifecycle() {
        // These are present before any launch, so they come from application start. The customer
        // id is the device's ANDROID_ID.
        assertTrue(logs("StandIn").containsAll(List.of("Localytics.autoIntegrate(YOUR_LOCALYTICS_APP_KEY)",
                "Localytics.setCustomerId(" + Settings.Secure.getString(app.getContentResolver(), Settings.Secure.ANDROID_ID) + ")",
                "Localytics.setCustomDimension(12, 0)")));

        // The two click values land in separate preference files, and "ll" goes to
        // handlePushNotificationOpened.
        Intent intent = new Intent(app, UnityPlayerCustomActivity.class)
                .putExtra("LocalClickData", "x").putExtra("LocalyticsClickData", "y").putExtra("ll", "push");
        ActivityController<UnityPlayerCustomActivity> controller = launch(intent);
        UnityPlayerCustomActivity activity = controller.get();

        assertEquals("x", app.getSharedPreferences("LocalNotificationLocalData", Context.MODE_PRIVATE).getString("LocalClickData", null));
        assertEquals("y", app.getSharedPreferences("LocalyticsData", Context.MODE_PRIVATE).getString("LocalyticsClickData", null));
        assertTrue(logs("StandIn").contains("Localytics.handlePushNotificationOpened(push)"));
        List<View> logo = splashViews(activity);
        // While the logo shows, only the background and the logo are added.
        assertEquals(2, logo.size());
        idle(1000);
        // After one second the logo is fully faded in, both as view alpha and as image alpha.
        assertEquals(1f, logo.get(1).getAlpha(), 0f);
        assertEquals(255, ((ImageView) logo.get(1)).getImageAlpha());
        idle(1000);
        // After the second second the logo view is removed and the five loading-screen views are
        // up.
        assertFalse(splashViews(activity).contains(logo.get(1)));
        assertEquals(5, splashViews(activity).size());
        assertEquals("0%", text(activity, 3));
        assertEquals("Loading...", text(activity, 4));
        // With no setLoadingBarProgress call, the bar advances on its own and reads 80% ten
        // seconds later.
        idle(10_000);
        for (View bar : splashViews(activity).subList(1, 3)) {
            assertEquals(1f, bar.getAlpha(), 0f);
            assertEquals(255, ((ImageView) bar).getImageAlpha());
        }
        assertEquals("80%", text(activity, 3));

        // RESULT_OK shows up as -1 in the forwarded calls.
        activity.onActivityResult(7, Activity.RESULT_OK, null);
        controller.pause().stop().destroy();
        // Expected order: create, start, then Tenjin connect and IronSource resume, the result to
        // three plugins, then pause, stop and destroy. Destroy reaches only IapPlugin.
        assertEquals(List.of("GameServicesPlugin.onActivityCreate()", "IapPlugin.onActivityCreate()",
                "FacebookPlugin.onActivityCreate()", "FlurryPlugin.onActivityStart()",
                "TenjinSDK(YOUR_TENJIN_API_KEY).connect()", "IronSource.onResume()",
                "GameServicesPlugin.onActivityResult(7, -1)", "IapPlugin.onActivityResult(7, -1)",
                "FacebookPlugin.onActivityResult(7, -1)", "IronSource.onPause()", "FlurryPlugin.onActivityStop()",
                "GameServicesPlugin.onActivityStop()", "IapPlugin.onActivityDestroy()"), pluginCalls());
    }

    @Test
    public void storedLocalyticsKeyIsUsedAndAnEmptyOneIntegratesWithoutKey() {
        // A stored ApiKey replaces the default key. An empty one leads to autoIntegrate with no
        // key at all.
        app.getSharedPreferences("LocalyticsData", Context.MODE_PRIVATE).edit().putString("ApiKey", "k1").commit();
        LocalyticsPlugin.onApplicationCreate(app);
        app.getSharedPreferences("LocalyticsData", Context.MODE_PRIVATE).edit().putString("ApiKey", "").commit();
        LocalyticsPlugin.onApplicationCreate(app);
        List<String> calls = logs("StandIn");
        assertTrue(calls.contains("Localytics.autoIntegrate(k1)"));
        assertTrue(calls.contains("Localytics.autoIntegrate()"));
    }

    @Test
    public void loadingBarRunsToAProgressSetDuringTheLogoThenToTheNextAndJumpsBackToALowerOne() {
        UnityPlayerCustomActivity activity = launch(new Intent(app, UnityPlayerCustomActivity.class)).get();
        idle(500);
        // Progress set at 500 ms, while the logo is still up, is kept. 11.5 more seconds bring the
        // bar to 40%, level 4000.
        UnityPlayerCustomActivity.setLoadingBarProgress(40);
        idle(11_500);
        assertEquals(4000, barLevel(activity));
        assertEquals("40%", text(activity, 3));

        // A higher target is reached by animating over the following ten seconds.
        UnityPlayerCustomActivity.setLoadingBarProgress(90);
        idle(10_000);
        assertEquals(9000, barLevel(activity));
        assertEquals("90%", text(activity, 3));

        UnityPlayerCustomActivity.setLoadingBarProgress(60);
        // A lower target is not animated down: within 33 ms, three frames, both bar and text
        // already read 60%.
        idle(33);
        assertEquals(6000, barLevel(activity));
        assertEquals("60%", text(activity, 3));
    }

    @Test
    public void loadingTextCyclesItsDots() {
        UnityPlayerCustomActivity activity = launchPastLogo();
        List<String> seen = new ArrayList<>();
        // Sampled every 166 ms, the text goes from no dots to three and back to none, so the fifth
        // sample repeats the first.
        for (int i = 0; i < 5; i++) {
            idle(166);
            seen.add(text(activity, 4));
        }
        assertEquals(List.of("LOADING", "LOADING.", "LOADING..", "LOADING...", "LOADING"), seen);
    }

    @Test
    public void backgroundScalesForClassicExtraWideAndNarrowScreens() {
        int[][] screens = {{1920, 1080, 2163}, {2560, 1080, 2560}, {1024, 768, 1153}};
        for (int[] screen : screens) {
            // mdpi makes one dp one pixel, so the widths are pixels. The 1920 and 1024 screens get
            // wider backgrounds (2163 and 1153), and the 2560 screen gets exactly its width.
            RuntimeEnvironment.setQualifiers("w" + screen[0] + "dp-h" + screen[1] + "dp-land-mdpi");
            UnityPlayerCustomActivity activity = launch(new Intent(app, UnityPlayerCustomActivity.class)).get();
            assertEquals(screen[2], splashViews(activity).get(0).getLayoutParams().width);
        }
    }

    @Test
    public void destroySplashViewRemovesEverySplashView() {
        UnityPlayerCustomActivity activity = launchPastLogo();
        UnityPlayerCustomActivity.destroySplashView();
        // destroySplashView posts its work to the main thread, so the looper must run before the
        // check.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(0, splashViews(activity).size());

        UnityPlayerCustomActivity fading = launch(new Intent(app, UnityPlayerCustomActivity.class)).get();
        // Destroyed at 1.5 s, during the logo stage, every splash view is still gone after another
        // second of frames.
        idle(1500);
        UnityPlayerCustomActivity.destroySplashView();
        idle(1000);
        assertEquals(0, splashViews(fading).size());
    }

    @Test
    public void notificationClickWhileRunningGoesToUnityOnce() {
        ActivityController<UnityPlayerCustomActivity> controller = launch(new Intent(app, UnityPlayerCustomActivity.class));
        Intent click = new Intent(app, UnityPlayerCustomActivity.class).putExtra("LocalClickData", "z");
        controller.get().onNewIntent(click);
        controller.get().onNewIntent(new Intent().putExtra("LocalyticsClickData", "w"));
        // The forwarded extra is removed from the intent, so the same click cannot reach Unity a
        // second time.
        assertFalse(click.hasExtra("LocalClickData"));
        // Both kinds of click go to OnClickNotification as key:value. The second intent has no
        // component and is still handled.
        assertEquals(List.of("UnitySendMessage(TabViewAdditiveScene(Clone), OnClickNotification, LocalClickData:z)",
                "UnitySendMessage(TabViewAdditiveScene(Clone), OnClickNotification, LocalyticsClickData:w)"), logs("Unity"));
    }

    @Test
    public void deviceFiguresComeFromTheRuntimeAndTheDisk() {
        float ratio = UnityPlayerCustomActivity.getMemoryUsageRatio();
        // The ratio must lie strictly between 0 and 1.
        assertTrue(ratio > 0 && ratio < 1);
        assertEquals(Runtime.getRuntime().maxMemory(), UnityPlayerCustomActivity.getTotalMemory());
        assertTrue(UnityPlayerCustomActivity.getFreeMemory() > 0);
        assertTrue(UnityPlayerCustomActivity.getAvailableDiskSpace() >= 0);
    }

    @Test
    public void uploadOnStopWaitsForWifiUnlessAllowedOtherwise() {
        ConnectivityManager connectivity = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
        // Wi-Fi is reported disconnected, so stopping the activity must not start the upload
        // service.
        shadowOf(connectivity).setNetworkInfo(ConnectivityManager.TYPE_WIFI, ShadowNetworkInfo.newInstance(
                NetworkInfo.DetailedState.DISCONNECTED, ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.DISCONNECTED));
        ActivityController<UnityPlayerCustomActivity> controller = launch(new Intent(app, UnityPlayerCustomActivity.class));
        controller.pause().stop();
        assertNull(shadowOf(app).getNextStartedService());

        UnityPlayerCustomActivity.setOnlyUploadOnWifi(false);
        controller.restart().resume().pause().stop();
        // With the Wi-Fi rule off, the same stop starts KaDataHandlingService.
        // getNextStartedService takes the entry off the queue, so the next check sees only a new
        // start.
        assertEquals(KaDataHandlingService.class.getName(), shadowOf(app).getNextStartedService().getComponent().getClassName());

        UnityPlayerCustomActivity.setOnlyUploadOnWifi(true);
        shadowOf(connectivity).setNetworkInfo(ConnectivityManager.TYPE_WIFI, ShadowNetworkInfo.newInstance(
                NetworkInfo.DetailedState.CONNECTED, ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED));
        // With the rule back on and Wi-Fi connected, the upload starts again.
        controller.restart().resume().pause().stop();
        assertEquals(KaDataHandlingService.class.getName(), shadowOf(app).getNextStartedService().getComponent().getClassName());
    }

    @Test
    public void notificationIsPostedOnTheGameChannel() {
        PendingIntent tap = PendingIntent.getActivity(app, 0, new Intent(app, UnityPlayerCustomActivity.class), PendingIntent.FLAG_IMMUTABLE);
        // Posted under id 5, the key used to read it back.
        NotificationBuilder.buildNotification(app, 5, "Race", "Your pet is rested", tap);
        NotificationManager manager = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        Notification notification = shadowOf(manager).getNotification(5);
        assertEquals("petsraceandroidchannel", notification.getChannelId());
        assertEquals("Your pet is rested", notification.extras.getString(Notification.EXTRA_TEXT));
        // The small icon is the drawable named app_icon_white in the app's own package.
        assertEquals(app.getResources().getIdentifier("app_icon_white", "drawable", app.getPackageName()), notification.getSmallIcon().getResId());
        assertEquals(tap, notification.contentIntent);
    }

    @Test
    public void rewardedVideoAndInterstitialReportToTheAdPluginObject() {
        launch(new Intent(app, UnityPlayerCustomActivity.class));
        IronSourcePlugin.initIronSource("app-key");
        assertTrue(IronSourcePlugin.isAdAvailable());
        // watchAd reports finished, then closed. The first ShowInterstitial comes before any
        // preload and sends nothing, so only the show after PreloadInterstitial gives the two
        // interstitial messages.
        IronSourcePlugin.watchAd();
        IronSourcePlugin.ShowInterstitial();
        IronSourcePlugin.PreloadInterstitial();
        IronSourcePlugin.ShowInterstitial();
        assertEquals(List.of("UnitySendMessage(AdPlugin, OnWatchAdFinished, )", "UnitySendMessage(AdPlugin, OnWatchAdClosed, )",
                "UnitySendMessage(AdPlugin, OnInterstitialShowed, )", "UnitySendMessage(AdPlugin, OnInterstitialClosed, )"), logs("Unity"));

        // Re-initialized with an empty key, watchAd fails instead. Its message is the fifth in the
        // log, index 4.
        IronSourcePlugin.initIronSource("");
        IronSourcePlugin.watchAd();
        assertEquals("UnitySendMessage(AdPlugin, OnWatchAdFailed, )", logs("Unity").get(4));
    }

    @Test
    public void interstitialLoadsOnceUntilAFailureOrAnOpen() throws Exception {
        launch(new Intent(app, UnityPlayerCustomActivity.class));
        // With an empty key, every preload calls loadInterstitial, giving two.
        IronSourcePlugin.initIronSource("");
        IronSourcePlugin.PreloadInterstitial();
        IronSourcePlugin.PreloadInterstitial();
        assertEquals(2, loads());

        IronSourcePlugin.initIronSource("app-key");
        // With a key, a second preload adds nothing while one is already loaded, so the count is
        // 3.
        IronSourcePlugin.PreloadInterstitial();
        IronSourcePlugin.PreloadInterstitial();
        assertEquals(3, loads());
        // Showing uses up the loaded ad, so the next preload loads again, giving 4.
        IronSourcePlugin.ShowInterstitial();
        IronSourcePlugin.PreloadInterstitial();
        assertEquals(4, loads());

        // The show-failed callback is fired through IronSource's static interstitialListener
        // field, read by reflection. After it, a preload loads again, giving 5.
        Field listener = IronSource.class.getDeclaredField("interstitialListener");
        listener.setAccessible(true);
        ((InterstitialListener) listener.get(null)).onInterstitialAdShowFailed(new IronSourceError(509, "Ad expired"));
        IronSourcePlugin.PreloadInterstitial();
        assertEquals(5, loads());
    }

    private static long loads() {
        // Counts across the whole test's log, so the expected numbers above accumulate.
        return logs("StandIn").stream().filter("IronSource.loadInterstitial()"::equals).count();
    }

    @Test
    public void localyticsBridgeTagsEventsWithJsonAttributesAndKeepsPreferences() {
        launch(new Intent(app, UnityPlayerCustomActivity.class));
        LocalyticsPlugin.tagEvent("Start");
        // Attribute JSON is turned into a map and logged as {level=3, pet=cat}.
        LocalyticsPlugin.tagEvent("Win", "{\"level\":3,\"pet\":\"cat\"}");
        LocalyticsPlugin.tagEvent("Buy", "{\"item\":\"hat\"}", 99);
        LocalyticsPlugin.setCustomDimension(2, "gold");
        LocalyticsPlugin.setPreferenceString("ApiKey", "k2");
        // Preference strings written through the plugin read back unchanged.
        assertEquals("k2", LocalyticsPlugin.getPreferenceString("ApiKey"));
        assertTrue(logs("StandIn").containsAll(List.of("Localytics.tagEvent(Start)", "Localytics.tagEvent(Win, {level=3, pet=cat})",
                "Localytics.tagEvent(Buy, {item=hat}, 99)", "Localytics.setCustomDimension(2, gold)")));
    }

    @Test
    public void malformedAttributesStillTagTheEvent() {
        // Unfinished JSON gives an empty attribute map; the event is still tagged.
        LocalyticsPlugin.tagEvent("Win", "{\"level\":3,");
        assertTrue(logs("StandIn").contains("Localytics.tagEvent(Win, {})"));
    }

    @Test
    public void rootCheckIsRootBeersWithoutBusyBox() {
        launch(new Intent(app, UnityPlayerCustomActivity.class));
        // The answer must equal RootBeer's check that skips BusyBox.
        assertEquals(new RootBeer(app).isRootedWithoutBusyBoxCheck(), RootbeerPlugin.isRooted());
    }

    @Test
    public void shareWithoutStoragePermissionOnlyAsksForIt() throws Exception {
        UnityPlayerCustomActivity activity = launch(new Intent(app, UnityPlayerCustomActivity.class)).get();
        File image = new File(app.getCacheDir(), "record.png");
        // The image file does not even exist. With WRITE_EXTERNAL_STORAGE not granted, the only
        // thing started is the permission request, which Robolectric records as an activity with
        // the REQUEST_PERMISSIONS action. Nothing follows it.
        SharePlugin.shareWithTwitter(image.getPath());
        assertEquals(Manifest.permission.WRITE_EXTERNAL_STORAGE, shadowOf(activity).getLastRequestedPermission().requestedPermissions[0]);
        assertEquals("android.content.pm.action.REQUEST_PERMISSIONS", shadowOf(activity).getNextStartedActivity().getAction());
        assertNull(shadowOf(activity).getNextStartedActivity());
    }

    @Test
    @Config(shadows = ShadowFileImageDecoder.class)
    public void shareSendsTheImageToTheAppAndDeletesTheFile() throws Exception {
        UnityPlayerCustomActivity activity = launch(new Intent(app, UnityPlayerCustomActivity.class)).get();
        shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        File image = new File(app.getCacheDir(), "record.png");
        try (FileOutputStream out = new FileOutputStream(image)) {
            // A real 4x4 PNG is written so the media store insert has an image to decode.
            Bitmap.createBitmap(4, 4, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        assertFalse(SharePlugin.isInstagramInstalled());
        PackageInfo instagram = new PackageInfo();
        instagram.packageName = "com.instagram.android";
        // Installing a package under Instagram's name is what flips isInstagramInstalled.
        shadowOf(app.getPackageManager()).installPackage(instagram);
        assertTrue(SharePlugin.isInstagramInstalled());

        // the media store's answer to the insert, which Robolectric has no provider for
        Uri stored = Uri.parse("content://media/external/images/media/1");
        ByteArrayOutputStream storedImage = new ByteArrayOutputStream();
        // With the next insert id set to 1, the insert returns the .../media/1 uri, and the stream
        // registered for it captures the written image.
        shadowOf(app.getContentResolver()).setNextDatabaseIdForInserts(1);
        shadowOf(app.getContentResolver()).registerOutputStream(stored, storedImage);

        SharePlugin.shareWithInstagram(image.getPath());
        // Bytes reaching the stream show the image was stored before sharing.
        assertTrue(storedImage.size() > 0);
        // The share is a SEND aimed at Instagram's package, carrying the stored uri rather than
        // the file path.
        Intent share = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, share.getAction());
        assertEquals("com.instagram.android", share.getPackage());
        assertEquals(stored, share.getParcelableExtra(Intent.EXTRA_STREAM));
        // The source file is deleted once shared.
        assertFalse(image.exists());
    }

    @Test
    public void tenjinDropsCallsBeforeTheFirstResume() {
        // With no current activity and no resume yet, "early" is not logged. After launch, connect
        // comes first and later calls go through.
        UnityPlayer.currentActivity = null;
        TenjinPlugin.eventWithName("early");
        launch(new Intent(app, UnityPlayerCustomActivity.class));
        TenjinPlugin.eventWithName("level_up");
        TenjinPlugin.logTransaction("coins", "USD", 0.99, "t1", "receipt");
        // The transaction is logged with a quantity of 1 between currency and price, though
        // logTransaction is given none.
        assertEquals(List.of("TenjinSDK(YOUR_TENJIN_API_KEY).connect()", "TenjinSDK(YOUR_TENJIN_API_KEY).eventWithName(level_up)",
                "TenjinSDK(YOUR_TENJIN_API_KEY).transaction(coins, USD, 1, 0.99, t1, receipt)"),
                logs("StandIn").stream().filter(call -> call.startsWith("Tenjin")).collect(Collectors.toList()));
    }
}
