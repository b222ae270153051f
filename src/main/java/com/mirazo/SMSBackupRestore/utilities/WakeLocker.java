package com.mirazo.SMSBackupRestore.utilities;

import android.content.Context;
import android.os.PowerManager;

/**
 * One partial wake lock for the whole process, kept while a backup, restore or long file read
 * runs. It is not counted: acquiring while it is held does nothing, and the first release lets
 * the phone sleep again. A scheduled backup relies on this, since the alarm receiver acquires the
 * lock and the service releases it when the backup ends.
 */
public final class WakeLocker {

    private static final String WAKE_LOCK_TAG = "SMSBackupRestore:WakeLocker";

    private static PowerManager.WakeLock sWakeLock;

    private WakeLocker() {
    }

    public static synchronized void acquireLock(Context context) {
        if (sWakeLock == null) {
            PowerManager powerManager = (PowerManager) context.getApplicationContext().getSystemService(Context.POWER_SERVICE);
            sWakeLock = powerManager.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, WAKE_LOCK_TAG);
            sWakeLock.setReferenceCounted(false);
        }

        if (!sWakeLock.isHeld()) {
            sWakeLock.acquire();
        }
    }

    public static synchronized void releaseLock() {
        if (sWakeLock != null && sWakeLock.isHeld()) {
            sWakeLock.release();
        }
    }
}
