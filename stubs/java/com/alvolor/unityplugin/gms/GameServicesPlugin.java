/*
 * Stand-in for the game services plug-in, which only wraps a sign-in service (not rebuilt here):
 * the lifecycle calls the host activity makes are logged under the tag "StandIn".
 */
package com.alvolor.unityplugin.gms;

import android.app.Activity;
import android.content.Intent;
import android.util.Log;

public class GameServicesPlugin {
    public static void onActivityCreate(Activity activity) {
        Log.i("StandIn", "GameServicesPlugin.onActivityCreate()");
    }

    public static void onActivityResult(Activity activity, int requestCode, int resultCode, Intent data) {
        Log.i("StandIn", "GameServicesPlugin.onActivityResult(" + requestCode + ", " + resultCode + ")");
    }

    public static void onActivityStop(Activity activity) {
        Log.i("StandIn", "GameServicesPlugin.onActivityStop()");
    }
}
