package lib.common.core.device;

import android.content.Context;

import com.alvolor.sharedlibs.core.UserDefaults;

/**
 * The device's key-value storage, which is UserDefaults.
 */
public final class DeviceStorage {
    public static void init(Context context) {
        UserDefaults.init(context);
    }
}
