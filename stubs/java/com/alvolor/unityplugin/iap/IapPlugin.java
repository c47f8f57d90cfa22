/*
 * Stand-in for the in-app purchase plug-in, which only wraps a billing service (not rebuilt here):
 * the lifecycle calls the host activity makes are logged under the tag "StandIn".
 */
package com.alvolor.unityplugin.iap;

import android.app.Activity;
import android.content.Intent;
import android.util.Log;

public class IapPlugin {
    public static void onActivityCreate(Activity activity) {
        Log.i("StandIn", "IapPlugin.onActivityCreate()");
    }

    public static void onActivityResult(Activity activity, int requestCode, int resultCode, Intent data) {
        Log.i("StandIn", "IapPlugin.onActivityResult(" + requestCode + ", " + resultCode + ")");
    }

    public static void onActivityDestroy(Activity activity) {
        Log.i("StandIn", "IapPlugin.onActivityDestroy()");
    }
}
