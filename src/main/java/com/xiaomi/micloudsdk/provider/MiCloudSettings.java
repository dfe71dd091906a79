/*
 * Static pass-throughs to Settings.Secure for int and long values. A read returns the supplied
 * default when the key is missing or not a valid number. A write returns whether the platform
 * stored the value, and needs the secure-settings write permission.
 */
package com.xiaomi.micloudsdk.provider;

import android.content.ContentResolver;
import android.provider.Settings;

/**
 * Cloud settings, kept in the platform's secure settings.
 */
public class MiCloudSettings {
    public static int getInt(ContentResolver resolver, String key, int defaultValue) {
        return Settings.Secure.getInt(resolver, key, defaultValue);
    }

    public static boolean putInt(ContentResolver resolver, String key, int value) {
        return Settings.Secure.putInt(resolver, key, value);
    }

    public static long getLong(ContentResolver resolver, String key, long defaultValue) {
        return Settings.Secure.getLong(resolver, key, defaultValue);
    }

    public static boolean putLong(ContentResolver resolver, String key, long value) {
        return Settings.Secure.putLong(resolver, key, value);
    }
}
