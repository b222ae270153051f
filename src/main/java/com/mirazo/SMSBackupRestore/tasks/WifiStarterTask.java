/*
 * Switches Wi-Fi on, optionally switching it off first, as a background job run through
 * AsyncTaskFragment, and returns whether Wi-Fi ended up enabled. newInstance stores the restart
 * flag and retry limit in the fragment arguments, and onCreate reads them back from the saved
 * state when there is one, otherwise from the arguments, before super.onCreate runs.
 * doInBackground then polls WifiManager once a second after each state change, up to mMaxRetries
 * times, and when Wi-Fi came up it sleeps five more seconds before returning.
 */
package com.mirazo.SMSBackupRestore.tasks;

import android.content.Context;
import android.net.wifi.WifiManager;
import android.os.Bundle;

import com.mirazo.SMSBackupRestore.fragments.AsyncTaskFragment;
import com.mirazo.SMSBackupRestore.utilities.LogHelper;

public class WifiStarterTask extends AsyncTaskFragment {

    /**
     * Used only when the key is missing; newInstance always writes it, so the arguments path gets
     * the caller's value.
     */
    private static final int DEFAULT_MAX_RETRIES = 5;
    private static final String BUNDLE_KEY_RESTART = "restart";
    private static final String BUNDLE_KEY_MAX_RETRIES = "max_retries";
    /**
     * When true, Wi-Fi is switched off and waited on before it is switched on.
     */
    private boolean mRestart;

    /**
     * Number of one-second polls allowed per state change; 5 means about five seconds. Zero or
     * less still allows one sleep, because the counter is incremented before it is compared.
     */
    private int mMaxRetries;

    public static WifiStarterTask newInstance(boolean restart,
                                              int maxRetries) {
        Bundle args = new Bundle();
        args.putBoolean(BUNDLE_KEY_RESTART, restart);
        args.putInt(BUNDLE_KEY_MAX_RETRIES, maxRetries);

        WifiStarterTask instance = new WifiStarterTask();
        instance.setArguments(args);

        return instance;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        if (savedInstanceState != null) {
            mRestart = savedInstanceState.getBoolean(BUNDLE_KEY_RESTART);
            // If the saved state lacks these keys, restart falls back to false and the limit to
            // DEFAULT_MAX_RETRIES.
            mMaxRetries = savedInstanceState.getInt(BUNDLE_KEY_MAX_RETRIES, DEFAULT_MAX_RETRIES);
        } else {
            Bundle args = getArguments();

            mRestart = args.getBoolean(BUNDLE_KEY_RESTART);
            mMaxRetries = args.getInt(BUNDLE_KEY_MAX_RETRIES, DEFAULT_MAX_RETRIES);
        }
        super.onCreate(savedInstanceState);
    }

    @Override
    protected Object doInBackground(Object... params) {
        Context context = getContext();
        boolean success = true;

        WifiManager wifiManager = (WifiManager) context.getApplicationContext().getSystemService(Context.WIFI_SERVICE);

        try {

            if (mRestart) {
                LogHelper.logDebug("Attempting to stop Wifi...");

                // A false return means the request was refused; the code logs it and still goes on
                // to enable Wi-Fi.
                if (wifiManager.setWifiEnabled(false)) {
                    // wait till it is disabled
                    int retries = 0;

                    while (wifiManager.isWifiEnabled()) {
                        Thread.sleep(1000);

                        retries++;

                        // Giving up on stopping does not set success to false; the start attempt
                        // follows regardless.
                        if (retries >= mMaxRetries) {
                            LogHelper.logError(context, "Wifi has not stopped, giving up...");
                            break;
                        }
                    }
                } else {
                    LogHelper.logError(context, "Could not stop Wifi");
                }
            }

            LogHelper.logDebug( "Attempting to start Wifi...");
            if (wifiManager.setWifiEnabled(true)) {
                // wait until it is enabled
                int retries = 0;

                // Skipped entirely if Wi-Fi is already on. With mMaxRetries 5 and Wi-Fi never
                // coming up: five sleeps, retries reaches 5, success becomes false.
                while (!wifiManager.isWifiEnabled()) {
                    Thread.sleep(1000);
                    retries++;

                    if (retries >= mMaxRetries) {
                        LogHelper.logError(context, "Wifi has not started, giving up...");
                        success = false;
                        break;
                    }
                }
            } else {
                LogHelper.logError(context, "Could not start Wifi");
                success = false;
            }

            if (success) {
                // wait a bit longer to make sure the system is actually ready
                LogHelper.logDebug( "Wifi is enabled. Waiting again to let the wifi direct system catch up to prevent busy errors");
                // Only reached when Wifi was switched on in time.
                Thread.sleep(5000);
            }
        } catch (Exception ex) {
            // Any exception thrown inside the try, such as an InterruptedException from
            // Thread.sleep, is logged and reported as false.
            LogHelper.logError(context, "Could not start Wifi", ex);
            return false;
        }

        // The Boolean is boxed into the Object result.
        return success;
    }
}
