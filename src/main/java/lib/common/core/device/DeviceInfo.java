package lib.common.core.device;

import android.content.Context;

/**
 * Keeps the application context the device details are read from.
 */
public final class DeviceInfo {
    private static Context appContext;

    public static void init(Context context) {
        appContext = context.getApplicationContext();
    }
}
