package com.pelbevia.gifer.util;

import java.lang.reflect.Method;

/**
 * Reads system properties through the hidden android.os.SystemProperties class.
 */
public class SystemProps {

    private static final String TAG = "SystemProps";

    /** The property {@code key}, or {@code def} when it can't be read. */
    public static String get(String key, String def) {
        try {
            Class<?> clazz = Class.forName("android.os.SystemProperties");
            Method get = clazz.getMethod("get", String.class);
            return (String) get.invoke(null, key);
        } catch (Exception e) {
            Logger.e(TAG, "get " + key + " failed: " + e);
            return def;
        }
    }
}
