package lib.common.core.util;

import android.os.Build;

/**
 * The environment reports are made in: the device's build type, such as "user" or "eng".
 */
public final class Environment {
    public static String get() {
        return Build.TYPE;
    }
}
