/*
 * Checks that each backup destination the user selected is configured before a backup goes ahead,
 * and warns through a dialog when one is not. validateAndWarn queries each selected cloud helper,
 * the mail settings, and the local folder preference together with storage permission. Failures
 * are collected, joined by displayBackupLocationWarning into one message, and reported as
 * RESULT_LOCATIONS_INVALID. When everything is valid and only local storage is chosen, it may show
 * a confirmation dialog and return RESULT_VALID_LOCAL_ONLY; otherwise it returns RESULT_VALID.
 * Dialogs are shown through the activity when one is given, or else through the fragment.
 */
package com.mirazo.SMSBackupRestore.utilities;

import android.content.Context;
import android.text.TextUtils;

import androidx.annotation.Nullable;

import com.mirazo.SMSBackupRestore.R;
import com.mirazo.SMSBackupRestore.activities.CustomActionBarActivity;
import com.mirazo.SMSBackupRestore.controls.AlertDialogFragment;
import com.mirazo.SMSBackupRestore.fragments.BaseFragment;
import com.mirazo.SMSBackupRestore.utilities.backup.cloud.DropboxHelper;
import com.mirazo.SMSBackupRestore.utilities.backup.cloud.GoogleDriveHelper;
import com.mirazo.SMSBackupRestore.utilities.backup.cloud.MailHelper;
import com.mirazo.SMSBackupRestore.utilities.backup.cloud.OneDriveHelper;
import com.mirazo.SMSBackupRestore.utilities.backup.cloud.WebDavHelper;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

public class BackupLocationValidationHelper {

    /**
     * Return codes of validateAndWarn.
     */
    public static final int RESULT_VALID = 1;
    public static final int RESULT_VALID_LOCAL_ONLY = 2;
    static final int RESULT_LOCATIONS_INVALID = 3;
    /**
     * Tags under which the two dialogs are shown, so they can be found again by tag.
     */
    public static final String LOCATION_VALIDATION_DIALOG_TAG = "cloud_validation";
    public static final String CONFIRM_LOCAL_ONLY_DIALOG_TAG = "confirm_local_only";

    /**
     * Source-only marker: it is discarded at compile time and declares no allowed values.
     */
    @Retention(RetentionPolicy.SOURCE)
    public @interface ValidationResult {
    }

    public static int validateAndWarn(final CustomActionBarActivity activity,
                                      BaseFragment fragment,
                                      boolean googleDriveSelected,
                                      boolean dropboxSelected,
                                      boolean oneDriveSelected,
                                      boolean webDavSelected,
                                      @Nullable Boolean emailSelected,
                                      boolean localStorageSelected,
                                      boolean validateLocalOnly) {
        // Either activity or fragment must be non-null, and a fragment must be attached so that
        // getContext returns a context.
        final Context appContext = activity != null ? activity.getApplicationContext() : fragment.getContext().getApplicationContext();

        // emailSelected is a nullable Boolean where null counts as not selected; && binds tighter
        // than ||, so the null check guards only the email term.
        boolean useCloudStorage = googleDriveSelected || dropboxSelected || oneDriveSelected || webDavSelected || emailSelected != null && emailSelected;

        // With nothing selected every check is skipped and RESULT_VALID is returned.
        if (useCloudStorage || localStorageSelected) {
            List<String> invalidLocations = new ArrayList<>();

            if (googleDriveSelected && !GoogleDriveHelper.getInstance().areSettingsValid(appContext)) {
                invalidLocations.add(appContext.getString(R.string.google_drive));
            }

            if (dropboxSelected && !DropboxHelper.getInstance().areSettingsValid(appContext)) {
                invalidLocations.add(appContext.getString(R.string.dropbox));
            }

            if (oneDriveSelected && !OneDriveHelper.getInstance().areSettingsValid(appContext)) {
                invalidLocations.add(appContext.getString(R.string.one_drive));
            }

            if (webDavSelected && !WebDavHelper.INSTANCE.areSettingsValid(appContext)) {
                invalidLocations.add(appContext.getString(R.string.web_dav));
            }

            if (emailSelected != null && emailSelected && !MailHelper.areMailSettingsValid(appContext)) {
                invalidLocations.add(appContext.getString(R.string.email));
            }

            // Local storage fails when the Backup Folder preference is empty or storage permission
            // for the resolved folder is missing.
            if (localStorageSelected) {
                if (TextUtils.isEmpty(PreferenceHelper.getStringPreference(appContext, "Backup Folder")) ||
                        !PermissionManager.checkPermissionsForLocalStorage(appContext, BackupFileHelper.Instance().getBackupFolder(appContext))) {
                    // Lowercased so the name reads naturally inside the warning sentence.
                    invalidLocations.add(appContext.getString(R.string.your_phone).toLowerCase(Locale.getDefault()));
                }
            }

            // Every selected location is checked before warning, so a single dialog names all the
            // invalid ones.
            if (!invalidLocations.isEmpty()) {
                displayBackupLocationWarning(activity, fragment, invalidLocations);
                return RESULT_LOCATIONS_INVALID;
            }
        }

        // Reached only when no selected location was invalid.
        if (!useCloudStorage && localStorageSelected) {
            // Skipped when validateLocalOnly is false or the disable_local_only_backup_warning
            // preference is set; both cases fall through to RESULT_VALID.
            if (validateLocalOnly && !PreferenceHelper.getBooleanPreference(appContext, "disable_local_only_backup_warning")) {
                AlertDialogFragment dialog = AlertDialogFragment.newInstance(
                        null,
                        appContext.getString(R.string.local_only_backup_warning),
                        appContext.getString(R.string.button_yes),
                        appContext.getString(R.string.button_no))
                        .setCheckBoxText(appContext.getString(R.string.do_not_remind));

                if (activity != null) {
                    activity.showDialogSafely(dialog, CONFIRM_LOCAL_ONLY_DIALOG_TAG);
                } else {
                    fragment.showDialogSafely(dialog, CONFIRM_LOCAL_ONLY_DIALOG_TAG);
                }

                return RESULT_VALID_LOCAL_ONLY;
            }
        }

        // all validations were passed
        return RESULT_VALID;
    }

    private static void displayBackupLocationWarning(final CustomActionBarActivity activity,
                                                     BaseFragment fragment,
                                                     List<String> invalidLocations) {
        final Context appContext = activity != null ? activity.getApplicationContext() : fragment.getContext().getApplicationContext();

        String listOfLocations = null;
        int invalidLocationSize = invalidLocations.size();

        // For A, B, C: the first pass sets A, the second gives one_comma_two of A and B, the last
        // gives one_and_two of that and C. With two entries only one_and_two is used; with one
        // entry it stands alone.
        for (int i = 0; i < invalidLocationSize; i++) {
            String newLocation = invalidLocations.get(i);

            if (listOfLocations == null) {
                listOfLocations = newLocation;
            } else if (i == invalidLocationSize - 1) {
                listOfLocations = appContext.getString(R.string.one_and_two, listOfLocations, newLocation);
            } else {
                listOfLocations = appContext.getString(R.string.one_comma_two, listOfLocations, newLocation);
            }
        }

        // Only called with a non-empty list, so listOfLocations is never null here.
        AlertDialogFragment dialog = AlertDialogFragment.newInstance(appContext.getString(R.string.location_settings_incomplete, listOfLocations));

        if (activity != null) {
            activity.showDialogSafely(dialog, LOCATION_VALIDATION_DIALOG_TAG);
        } else {
            fragment.showDialogSafely(dialog, LOCATION_VALIDATION_DIALOG_TAG);
        }
    }
}
