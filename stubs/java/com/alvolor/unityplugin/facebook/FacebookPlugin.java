/*
 * Stand-in for the Facebook plug-in, which only wraps a sign-in service (not rebuilt here): the
 * lifecycle calls the host activity makes are logged under the tag "StandIn".
 */
package com.alvolor.unityplugin.facebook;

import android.app.Activity;
import android.content.Intent;
import android.util.Log;

public class FacebookPlugin {
    public static void onActivityCreate(Activity activity) {
        Log.i("StandIn", "FacebookPlugin.onActivityCreate()");
    }

    public static void onActivityResult(Activity activity, int requestCode, int resultCode, Intent data) {
        Log.i("StandIn", "FacebookPlugin.onActivityResult(" + requestCode + ", " + resultCode + ")");
    }
}
