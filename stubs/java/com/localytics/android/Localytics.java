/*
 * Stand-in for the Localytics analytics SDK (an analytics service is not rebuilt here): each call
 * the plug-ins make is logged under the tag "StandIn".
 */
package com.localytics.android;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.util.Log;

import java.util.Map;
import java.util.TreeMap;

public class Localytics {
    private static void log(String call) {
        Log.i("StandIn", "Localytics." + call);
    }

    /**
     * Only logs here, while the real SDK also registers activity lifecycle callbacks to open and
     * close sessions.
     */
    public static void autoIntegrate(Application application) {
        log("autoIntegrate()");
    }

    public static void autoIntegrate(Application application, String appKey) {
        log("autoIntegrate(" + appKey + ")");
    }

    public static void setCustomerId(String customerId) {
        log("setCustomerId(" + customerId + ")");
    }

    public static void setCustomDimension(int dimension, String value) {
        log("setCustomDimension(" + dimension + ", " + value + ")");
    }

    /**
     * Only logs, while the real SDK records the event for upload.
     */
    public static void tagEvent(String eventName) {
        log("tagEvent(" + eventName + ")");
    }

    public static void tagEvent(String eventName, Map<String, String> attributes) {
        log("tagEvent(" + eventName + ", " + new TreeMap<>(attributes) + ")");
    }

    public static void tagEvent(String eventName, Map<String, String> attributes, long customerValueIncrease) {
        log("tagEvent(" + eventName + ", " + new TreeMap<>(attributes) + ", " + customerValueIncrease + ")");
    }

    public static void onNewIntent(Activity activity, Intent intent) {
        log("onNewIntent(" + intent.getExtras() + ")");
    }

    public static void handlePushNotificationOpened(Intent intent) {
        log("handlePushNotificationOpened(" + intent.getStringExtra("ll") + ")");
    }
}
