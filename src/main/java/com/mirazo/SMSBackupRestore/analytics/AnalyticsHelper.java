package com.mirazo.SMSBackupRestore.analytics;

import android.content.Context;

import com.mirazo.SMSBackupRestore.PreferenceKeys;
import com.mirazo.SMSBackupRestore.utilities.PreferenceHelper;

public final class AnalyticsHelper {

    private AnalyticsHelper() {
    }

    /**
     * Whether the user switched on usage statistics in the settings. Off until they do.
     */
    public static boolean hasOptedInForAnalytics(Context context) {
        return PreferenceHelper.getBooleanPreference(context, PreferenceKeys.GOOGLE_ANALYTICS_PREF, false);
    }
}
