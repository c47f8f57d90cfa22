/*
 * Process-wide entry point of the chat library, kept as one lazily created instance plus static
 * state. One of the init methods must run first: initialize sets up the device, reporting, API and
 * socket services, setData stores the context, bundle id, username and app key, and the static
 * initialized flag then turns every later init call into a no-op. Methods that act on the running
 * services, such as openHelpchatter, registerPush, setInitMessage, setAppInfo and setUsername,
 * return without effect before that flag is set. Push payloads passed to handleFirebaseMessage
 * raise a notification that opens HelpchatterActivity unless the host app or the library package
 * is in the foreground.
 */
package com.alvolor.helpchatter;

import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;

import com.google.firebase.FirebaseApp;

import java.lang.reflect.Field;

import lib.common.core.device.DeviceId;
import lib.common.core.device.DeviceInfo;
import lib.common.core.device.DeviceStorage;
import lib.common.core.report.Reporter;
import lib.common.core.util.Environment;
import lib.common.core.util.Logger;

import org.json.JSONException;
import org.json.JSONObject;

public class Helpchatter {
    /**
     * Single shared instance; the init methods and the static helpers all read and write this one
     * object.
     */
    private static Helpchatter instance;
    /**
     * Set true only after initialize has run through one of the init methods; once true, every
     * init call skips setup and just returns the instance.
     */
    private static boolean initialized = false;
    /**
     * Static context stored by setData, or by unityInit before it calls init; openHelpchatter,
     * registerPush and getAppName depend on it.
     */
    private static Context appContext;

    private String bundleId;
    private String username;
    private String appKey;
    /**
     * Empty until setAppInfo stores a value; getAppName falls back to the app_name string resource
     * while it is empty.
     */
    private String appName = "";
    private String appStoreLink = "";

    public String firebaseToken = "";
    private String pendingToken = "";

    /**
     * Creates the instance on the first call and returns that same object on every later call.
     */
    public static Helpchatter getInstance() {
        if (instance == null) {
            instance = new Helpchatter();
        }
        return instance;
    }

    /**
     * Shared setup for all init paths; the three library services at the end are set up after
     * setData so they receive the resolved app key.
     */
    private void initialize(Context context, String bundleId, String username, String appKey) {
        // Initialize the shared core services
        DeviceInfo.init(context);
        DeviceId.init(context);
        DeviceStorage.init(context);
        Reporter.getInstance().setContext(context);
        Reporter.getInstance().setPackageName("com.alvolor.helpchatter");
        Reporter.getInstance().setVersion("1.0.2.8");
        Reporter.getInstance().setEnvironment(Environment.get());
        Reporter.getInstance().start();

        // Load app data
        setData(context, bundleId, username, appKey);

        HelpchatterUtils.getInstance().init(context, bundleId);
        // Passes this.appKey as resolved by setData, not the argument, which init,
        // initAndRegisterPush and initWithClickData pass as null so the key comes from the
        // manifest.
        ApiClient.getInstance().init(context, bundleId, this.appKey, username);
        SocketIoHelper.getInstance().init(bundleId, username);
    }

    private void setData(Context context, String bundleId, String username, String appKey) {
        appContext = context;
        this.bundleId = bundleId;
        this.username = username;
        try {
            // Use the provided appKey, otherwise read it from the manifest meta-data
            if (appKey != null && !appKey.isEmpty())
                this.appKey = appKey;
            else {
                // GET_META_DATA is needed for ApplicationInfo.metaData to be filled; without the
                // flag the manifest key could not be read.
                ApplicationInfo ai = context.getPackageManager().getApplicationInfo(context.getPackageName(), PackageManager.GET_META_DATA);
                if (ai.metaData != null) {
                    this.appKey = ai.metaData.getString("helpchatter.appKey");
                }
            }
        } catch (PackageManager.NameNotFoundException e) {
            // On lookup failure the appKey field keeps its earlier value and setup carries on.
            HelpchatterUtils.getInstance().logError("Helpchatter",  "setData: get appKey error", e);
        }
    }

    public static String getAppKey() {
        // Returns "" before initialization; afterwards returns the stored key, which stays null if
        // neither the argument nor the manifest entry supplied one.
        return initialized ? Helpchatter.getInstance().appKey : "";
    }

    public String getAppName() {
        if (!appName.isEmpty()) {
            return appName;
        }
        // Without a value from setAppInfo, the name comes from the app_name resource through the
        // stored context.
        return appContext.getResources().getString(R.string.app_name);
    }

    public String getAppStoreLink() {
        return appStoreLink;
    }

    public String getBundleId() {
        return bundleId;
    }

    public String getUsername() {
        return username;
    }

    public static String getUDID() {
        return DeviceId.getUdid();
    }

    public static void handleFirebaseMessage(Context context, Bundle bundle) {
        // The bundle id from the push payload replaces the stored one on every call, even before
        // initialization, and is then used for the foreground check.
        Helpchatter.getInstance().bundleId = bundle.getString("bundleId");

        // If app is currently in foreground, don't push new notification
        if (HelpchatterUtils.getInstance().isAppInForeground(context, Helpchatter.getInstance().bundleId)
                || HelpchatterUtils.getInstance().isAppInForeground(context, "com.alvolor.helpchatter")) {
            // Either the package named in the payload or the library package being in the
            // foreground suppresses the notification.
            return;
        }

        // Same as the four-argument overload, with -1 passed for both the request code and the
        // flags.
        NotificationHelper.showNotification(context, bundle, HelpchatterActivity.class, -1, -1);
    }

    public static void handleFirebaseMessage(Context context, Bundle bundle,
                                                int pendingIntentCode, int flags) {

        Helpchatter.getInstance().bundleId = bundle.getString("bundleId");

        // If app is currently in foreground, don't push new notification
        if (HelpchatterUtils.getInstance().isAppInForeground(context, Helpchatter.getInstance().bundleId)
                || HelpchatterUtils.getInstance().isAppInForeground(context, "com.alvolor.helpchatter")) {
            return;
        }

        NotificationHelper.showNotification(context, bundle, HelpchatterActivity.class, pendingIntentCode, flags);
    }

    public static Helpchatter init(Context context, String bundleId, String username) {
        if (!initialized) {
            Helpchatter.getInstance().initialize(context, bundleId, username, null);

            // Device info is sent once, right after setup, with a null callback, so its result is
            // not reported back here.
            ApiClient.getInstance().sendBasicDeviceInfo(null);

            initialized = true;
        }
        return Helpchatter.getInstance();
    }

    // Initialize and automatically register for push notifications
    public static Helpchatter initAndRegisterPush(Context context, String bundleId, String username) {
        if (!initialized) {
            Helpchatter.getInstance().initialize(context, bundleId, username, null);
            // The flag is set before registerPush because registerPush returns at once while it is
            // false; unlike init, this path sends no device info.
            initialized = true;
            registerPush();
        }
        return Helpchatter.getInstance();
    }

    public static Helpchatter initWithCustomAppKey(Context context, String bundleId, String username, String customAppKey) {
        if (!initialized) {
            // The custom key is kept when non-empty; null or empty falls back to the manifest key
            // in setData.
            Helpchatter.getInstance().initialize(context, bundleId, username, customAppKey);

            ApiClient.getInstance().sendBasicDeviceInfo(null);

            initialized = true;
        }
        return Helpchatter.getInstance();
    }

    // Initialize with the notification click data (bundleId, userName)
    public void initWithClickData(Context context, Bundle bundle) {
        // The notification payload supplies the values under the keys "bundleId" and "userName".
        if(!initialized) {
            initialize(context, bundle.getString("bundleId"), bundle.getString("userName"), null);
            initialized = true;
        }
    }

    public boolean isInit() {
        return initialized;
    }

    public static void openHelpchatter() {
        // appContext is not set until initialization, so before it the call does nothing.
        if(!initialized) {
            return;
        }

        Intent messageListIntent = new Intent(appContext, HelpchatterActivity.class);
        // CLEAR_TOP reuses an existing HelpchatterActivity in the task and removes the activities
        // above it. NEW_TASK lets an application context, which has no task, start it.
        messageListIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_NEW_TASK);
        appContext.startActivity(messageListIntent);
    }

    public static void registerPush() {
        if(!initialized) {
            return;
        }

        // Firebase is initialized on the stored context before the token request; the token is
        // delivered to a FirebaseTokenReceiver.
        FirebaseApp.initializeApp(appContext);
        HelpchatterUtils.getInstance().requestFirebaseToken(new FirebaseTokenReceiver());
    }

    public static void setInitMessage(String welcomeMessage) {
        if(initialized) {
            MessageManager.getInstance().setWelcomeMessage(welcomeMessage);
        }
    }

    public static void setInitMessage(String welcomeMessage, String agentName) {
        if(initialized) {
            MessageManager.getInstance().setWelcomeAndAgent(welcomeMessage, agentName);
        }
    }

    public void setAppInfo(String appInfo) {
        if(!initialized) {
            return;
        }

        try {
            // The JSON needs string fields appName and appStoreLink, read in that order: with
            // {"appName":"Demo"} the name becomes Demo, the missing link throws, appStoreLink
            // keeps its old value and the error is logged.
            JSONObject appInfoChild = new JSONObject(appInfo);
            appName = appInfoChild.getString("appName");
            appStoreLink = appInfoChild.getString("appStoreLink");
        } catch (JSONException e) {
            Logger.error("Helpchatter", "setAppInfo error = " + e);
            HelpchatterUtils.getInstance().logError("Helpchatter", "setAppInfo error", e);
        }
    }

    public static void setUsername(String username) {
        if(!initialized) {
            return;
        }

        getInstance().username = username;
        // The new name is handed to the API client and the socket helper as well, so later
        // requests and socket traffic use it.
        ApiClient.getInstance().setUserName(username);
        SocketIoHelper.getInstance().setUserName(username);
    }

    public static void unityInit(String bundleId, String username)
    {
        try {
            // The player class is looked up by name; any failure here, such as the class or field
            // being absent, is logged with the given ids and ends the call.
            Class clazz = Class.forName("com.unity3d.player.UnityPlayer");
            Field f = clazz.getDeclaredField("currentActivity");
            // currentActivity is read as a static field, so the argument passed to get is ignored.
            appContext = (Context)f.get(clazz);
        }
        catch (Exception e){
            String details = "unityInit: bundleId="+bundleId+",defaultUsername="+username;
            Logger.error("Helpchatter", details);
            HelpchatterUtils.getInstance().logError("Helpchatter", details, e);
            return;
        }

        if(appContext == null)
            return;

        // Runs the normal init with the found activity as context; it does nothing if the library
        // is already initialized.
        init(appContext, bundleId, username);
    }
}
