package com.mirazo.SMSBackupRestore.utilities;

import android.content.Context;

import com.mirazo.SMSBackupRestore.BuildConfig;

public final class ApplicationHelper {

    private ApplicationHelper() {
    }

    /**
     * The version name of this build, such as "10.18.001".
     */
    public static String getVersion(Context context) {
        return BuildConfig.VERSION_NAME;
    }
}
