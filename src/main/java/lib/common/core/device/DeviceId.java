package lib.common.core.device;

import android.content.Context;

import com.alvolor.sharedlibs.core.UserDefaults;

import java.util.UUID;

/**
 * One random id for this installation, made on the first init and kept in UserDefaults under
 * USER_UDID, so it stays the same across restarts.
 */
public final class DeviceId {
    public static void init(Context context) {
        UserDefaults.init(context);
        if (UserDefaults.getString(UserDefaults.USER_UDID) == null) {
            UserDefaults.putString(UserDefaults.USER_UDID, UUID.randomUUID().toString());
            UserDefaults.synchronize();
        }
    }

    public static String getUdid() {
        return UserDefaults.getString(UserDefaults.USER_UDID);
    }
}
