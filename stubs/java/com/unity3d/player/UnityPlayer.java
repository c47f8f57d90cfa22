/*
 * Stand-in for the Unity engine's player (the engine itself is not rebuilt here). It is the view
 * that UnityPlayerActivity shows, keeps the static currentActivity that the plug-ins use, and
 * UnitySendMessage writes one log line (tag "Unity") saying what Unity would receive.
 */
package com.unity3d.player;

import android.app.Activity;
import android.content.Context;
import android.util.Log;
import android.widget.FrameLayout;

public class UnityPlayer extends FrameLayout {
    public static Activity currentActivity;

    public UnityPlayer(Context context) {
        super(context);
    }

    public static void UnitySendMessage(String gameObject, String methodName, String argument) {
        Log.i("Unity", "UnitySendMessage(" + gameObject + ", " + methodName + ", " + argument + ")");
    }

    public void quit() {
        Log.i("Unity", "quit()");
    }
}
