package com.mirazo.SMSBackupRestore.analytics;

import android.app.Application;
import android.os.Bundle;

import com.google.firebase.analytics.FirebaseAnalytics;
import com.mirazo.SMSBackupRestore.utilities.CryptoHelper;
import com.mirazo.SMSBackupRestore.utilities.LogHelper;

/**
 * Application base that sends usage events to Firebase Analytics, only after the user opted in
 * (AnalyticsHelper.hasOptedInForAnalytics). Where Firebase cannot be set up, events are dropped.
 */
public abstract class AnalyticsApplication extends Application {

    private FirebaseAnalytics mFirebaseAnalytics;
    private boolean mFirebaseUnavailable;

    @Override
    public void onCreate() {
        super.onCreate();
        CryptoHelper.initialize(this);
    }

    /**
     * Sends an event named after the category, with the action as its "action" parameter.
     */
    public void sendEvent(String category, String action) {
        Bundle parameters = new Bundle();
        parameters.putString("action", action);
        sendEvent(category, parameters);
    }

    public void sendEvent(String eventName, Bundle parameters) {
        if (!AnalyticsHelper.hasOptedInForAnalytics(this)) {
            return;
        }

        FirebaseAnalytics firebaseAnalytics = getFirebaseAnalytics();
        if (firebaseAnalytics != null) {
            firebaseAnalytics.logEvent(eventName, parameters);
        }
    }

    private synchronized FirebaseAnalytics getFirebaseAnalytics() {
        if (mFirebaseAnalytics == null && !mFirebaseUnavailable) {
            try {
                mFirebaseAnalytics = FirebaseAnalytics.getInstance(this);
            } catch (RuntimeException e) {
                // Without a Firebase configuration the events are not sent, and it is not tried again.
                mFirebaseUnavailable = true;
                LogHelper.logWarn("Firebase Analytics is not available: " + e.getMessage());
            }
        }

        return mFirebaseAnalytics;
    }
}
