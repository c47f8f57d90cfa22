/*
 * Forwards a Unity game's custom events and purchases to the Tenjin SDK. onActivityResume must run
 * first: it stores the activity and connects the SDK. Until then the logging methods return
 * without doing anything. Each call fetches the SDK instance with the cached activity and the same
 * key.
 */
package com.alvolor.unityplugin.tenjin;

import android.app.Activity;

import com.tenjin.android.TenjinSDK;

public class TenjinPlugin {
    private static final String TAG = "TenjinPlugin";

    private static Activity cachedActivity;
    private static final String API_KEY = "YOUR_TENJIN_API_KEY";

    public static void onActivityResume(Activity activity) {
        cachedActivity = activity;
        TenjinSDK tenjinInstance = TenjinSDK.getInstance(activity, API_KEY);
        tenjinInstance.connect();
    }

    public static void logTransaction(String productName,
                                      String currencyCode,
                                      double priceAmount,
                                      String transactionId,
                                      String receiptData) {
        if (cachedActivity == null) {
            return;
        }

        // Every transaction is reported as one unit at the given price.
        int quantity = 1;
        TenjinSDK tenjinInstance = TenjinSDK.getInstance(cachedActivity, API_KEY);
        tenjinInstance.transaction(productName, currencyCode, quantity, priceAmount,
                transactionId, receiptData);
    }

    public static void eventWithName(String eventName) {
        if (cachedActivity == null) {
            return;
        }

        TenjinSDK tenjinInstance = TenjinSDK.getInstance(cachedActivity, API_KEY);
        tenjinInstance.eventWithName(eventName);
    }
}
