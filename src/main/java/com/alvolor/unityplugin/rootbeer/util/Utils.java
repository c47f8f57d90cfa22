package com.alvolor.unityplugin.rootbeer.util;

import java.lang.reflect.Method;

/**
 * Utility Class
 */
public final class Utils {

    /**
     * A private Constructor prevents any other class from instantiating.
     */
    private Utils() throws InstantiationException {
        throw new InstantiationException("This class is not for instantiation");
    }

    /*
     * check ro.build.selinux (could be modified to say 1, mean enabled)
     */
    public static boolean isSelinuxFlagInEnabled() {
        Object selinuxFlag = null;
        try {
            final Class<?> systemProperties = Class.forName("android.os.SystemProperties");
            final Method get = systemProperties.getMethod("get", String.class);
            // get is static, so invoke ignores the receiver argument.
            selinuxFlag = get.invoke(systemProperties, "ro.build.selinux");
        } catch (final Exception ignored) {
        }
        // Any lookup failure leaves the flag null, which yields false; only exactly "1" counts.
        return "1".equals(selinuxFlag);
    }

}
