/*
 * Compares the running platform's API level, Build.VERSION.SDK_INT, against fixed levels so
 * callers can guard version-specific code. Most checks are at-least comparisons; isMarshmallow
 * matches one level exactly.
 */
package com.mirazo.SMSBackupRestore.utilities;

import android.os.Build;

public final class SdkHelper {
    public static boolean hasMarshmallow() {
        return Build.VERSION.SDK_INT >= 23;
    }

    public static boolean isMarshmallow() {
        return Build.VERSION.SDK_INT == 23;
    }

    public static boolean hasNougat() {
        return Build.VERSION.SDK_INT >= 24;
    }

    public static boolean hasOreo() {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.O;
    }

    public static boolean hasAndroid10() {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q;
    }

    public static boolean hasAndroid11() {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.R;
    }

    public static boolean hasAndroid12() {
        // The comparison is strictly greater than R, so any level above R passes.
        return Build.VERSION.SDK_INT > Build.VERSION_CODES.R;
    }
}
