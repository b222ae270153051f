/*
 * Sends the user to the home screen when the device enters idle (Doze) mode. registerReceiver
 * subscribes an instance to device-idle change broadcasts at runtime, and onReceive then checks
 * the current idle state.
 */
package com.mirazo.SMSBackupRestore.receivers;

import android.annotation.TargetApi;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;
import android.os.PowerManager;

import com.mirazo.SMSBackupRestore.utilities.LogHelper;
import com.mirazo.SMSBackupRestore.utilities.SdkHelper;

@TargetApi(Build.VERSION_CODES.M)
public class DozeModeReceiver extends BroadcastReceiver {
    // Minimize the app if doze mode is started
    @Override
    public void onReceive(Context context, Intent intent) {
        // Does nothing on releases other than Marshmallow, going by SdkHelper.
        if (!SdkHelper.isMarshmallow()) return;

        LogHelper.logDebug("DozeModeReceiver.onReceive " + intent.getAction());
        PowerManager powerManager = (PowerManager) context.getSystemService(Context.POWER_SERVICE);
        // The broadcast fires on both entering and leaving idle, so only entering acts.
        if (!powerManager.isDeviceIdleMode()) return;

        LogHelper.logDebug("Doze mode started while operation in progress, minimizing the app");
        try {
            Intent startMain = new Intent(Intent.ACTION_MAIN);
            startMain.addCategory(Intent.CATEGORY_HOME);
            // NEW_TASK is required to start an activity from a non-activity context.
            startMain.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            context.startActivity(startMain);
        } catch (Exception ex) {
            LogHelper.logError(context, "Could not minimize app", ex);
        }
    }

    /**
     * Registers dynamically against the given context; that context is expected to unregister it
     * later.
     */
    public static void registerReceiver(Context context, DozeModeReceiver dozeModeReceiver) {
        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction(PowerManager.ACTION_DEVICE_IDLE_MODE_CHANGED);
        context.registerReceiver(dozeModeReceiver, intentFilter);
    }
}
