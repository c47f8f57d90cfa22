/*
 * Stand-in for the Tenjin attribution SDK (an analytics service is not rebuilt here): one instance
 * per API key; each call is logged under the tag "StandIn".
 */
package com.tenjin.android;

import android.content.Context;
import android.util.Log;

import java.util.HashMap;
import java.util.Map;

public class TenjinSDK {
    private static final Map<String, TenjinSDK> instances = new HashMap<>();

    private final String apiKey;

    private TenjinSDK(String apiKey) {
        this.apiKey = apiKey;
    }

    public static TenjinSDK getInstance(Context context, String apiKey) {
        TenjinSDK instance = instances.get(apiKey);
        if (instance == null) {
            instance = new TenjinSDK(apiKey);
            instances.put(apiKey, instance);
        }
        return instance;
    }

    private void log(String call) {
        Log.i("StandIn", "TenjinSDK(" + apiKey + ")." + call);
    }

    public void connect() {
        log("connect()");
    }

    public void transaction(String productName, String currencyCode, int quantity, double unitPrice,
                            String purchaseData, String dataSignature) {
        log("transaction(" + productName + ", " + currencyCode + ", " + quantity + ", " + unitPrice + ", "
                + purchaseData + ", " + dataSignature + ")");
    }

    public void eventWithName(String name) {
        log("eventWithName(" + name + ")");
    }
}
