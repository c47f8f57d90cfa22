package com.alvolor.unityplugin;

import com.alvolor.sharedlibs.UserPreferences;
import com.unity3d.player.UnityPlayer;

/**
 * Local notification data for Unity, kept in the "LocalNotificationLocalData" preferences.
 */
public class LocalNotificationPlugin {
    public static void setPreferenceString(String key, String value) {
        UserPreferences.setString(UnityPlayer.currentActivity, UnityPlayerCustomActivity.LOCAL_PREFS_NAME, key, value);
    }
}
