package com.alvolor.unityplugin;

import android.app.Application;

import com.alvolor.sharedlibs.core.UserDefaults;
import com.alvolor.unityplugin.localytics.LocalyticsPlugin;

/**
 * The game's Application: the shared preferences the loggers read, then Localytics.
 */
public class UnityPlayerCustomApplication extends Application {
    @Override
    public void onCreate() {
        super.onCreate();
        UserDefaults.init(this);
        LocalyticsPlugin.onApplicationCreate(this);
    }
}
