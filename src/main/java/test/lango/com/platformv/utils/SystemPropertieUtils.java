/*
 * Static pass-throughs to android.os.SystemProperties, so callers read with a default and write
 * properties in one place.
 */
package test.lango.com.platformv.utils;

import android.os.SystemProperties;

/**
 * Reads and writes Android system properties.
 */
public class SystemPropertieUtils {

    public static String get(String key, String def) {
        return SystemProperties.get(key, def);
    }

    public static int getInt(String key, int def) {
        return SystemProperties.getInt(key, def);
    }

    public static void set(String key, String value) {
        SystemProperties.set(key, value);
    }
}
