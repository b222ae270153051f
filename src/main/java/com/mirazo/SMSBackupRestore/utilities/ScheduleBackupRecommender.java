/*
 * Offers scheduled backups once. If neither the schedule setting nor the already-shown flag is
 * set, it asks the user and stores the flag; otherwise it reports completion straight away. The
 * optional callback fires after either button, or immediately when no prompt is needed.
 */
package com.mirazo.SMSBackupRestore.utilities;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;

import com.mirazo.SMSBackupRestore.R;
import com.mirazo.SMSBackupRestore.activities.ScheduleSettingsActivity;

public final class ScheduleBackupRecommender {
    /**
     * The flag is written as soon as the dialog is requested, before the user answers, so the
     * prompt is not offered again even if it is never answered.
     */
    public static void recommendScheduledBackups(final Context context, final IDialogCallback dialogCallback) {
        if (!PreferenceHelper.getBooleanPreference(context, "Use Scheduled Backups")
                && !PreferenceHelper.getBooleanPreference(context, "shown_schedule_backup_recommendation")) {
            AlertDialogHelper.DisplayMessage(context, context.getString(R.string.scheduled_backup_recommendation),
                    R.string.button_yes, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            // The settings screen is started before onComplete runs, so the caller
                            // goes on while that screen opens.
                            context.startActivity(new Intent(context, ScheduleSettingsActivity.class));

                            if (dialogCallback != null) {
                                dialogCallback.onComplete();
                            }
                        }
                    }, R.string.button_no, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            if (dialogCallback != null) {
                                dialogCallback.onComplete();
                            }
                        }
                    });

            PreferenceHelper.setBooleanPreference(context, "shown_schedule_backup_recommendation", true);
        } else {
            if (dialogCallback != null) {
                dialogCallback.onComplete();
            }
        }
    }

    /**
     * Called once the recommendation step is over, whichever path it took.
     */
    public interface IDialogCallback {
        void onComplete();
    }
}
