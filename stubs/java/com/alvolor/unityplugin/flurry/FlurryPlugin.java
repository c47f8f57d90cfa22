/*
 * Stand-in for the Flurry plug-in, which only wraps an analytics service (not rebuilt here): the
 * lifecycle calls the host activity makes are logged under the tag "StandIn".
 */
package com.alvolor.unityplugin.flurry;

import android.app.Activity;
import android.util.Log;

public class FlurryPlugin {
    public static void onActivityStart(Activity activity) {
        Log.i("StandIn", "FlurryPlugin.onActivityStart()");
    }

    public static void onActivityStop(Activity activity) {
        Log.i("StandIn", "FlurryPlugin.onActivityStop()");
    }
}
