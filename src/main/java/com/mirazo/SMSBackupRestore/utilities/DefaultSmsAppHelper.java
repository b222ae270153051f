package com.mirazo.SMSBackupRestore.utilities;

import android.app.Activity;
import android.app.role.RoleManager;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.provider.Settings;
import android.provider.Telephony;
import android.text.TextUtils;

import androidx.fragment.app.Fragment;

import com.mirazo.SMSBackupRestore.R;
import com.mirazo.SMSBackupRestore.activities.CustomActionBarActivity;
import com.mirazo.SMSBackupRestore.controls.AlertDialogFragment;
import com.mirazo.SMSBackupRestore.fragments.BaseFragment;

/**
 * Writing and deleting messages needs this app to be the default SMS app. This asks the user to
 * make it the default (through the SMS role from Android 10 on) and reminds them to switch back
 * afterwards. The request is started for result with request code 5000, which the screens check
 * in onActivityResult.
 */
public final class DefaultSmsAppHelper {

    private static final int REQUEST_CODE_CHANGE_DEFAULT_SMS_APP = 5000;
    private static final String TAG_CHANGE_SMS_APP_DIALOG = "change_sms_app";

    private DefaultSmsAppHelper() {
    }

    public static boolean isDefaultSmsApp(Context context) {
        if (SdkHelper.hasAndroid10()) {
            RoleManager roleManager = context.getSystemService(RoleManager.class);
            return roleManager != null && roleManager.isRoleHeld(RoleManager.ROLE_SMS);
        }

        return context.getPackageName().equals(Telephony.Sms.getDefaultSmsPackage(context));
    }

    /**
     * Returns true when this app is the default SMS app. Otherwise asks the user, in a dialog
     * tagged "change_sms_app", to make it the default for the operation, and returns false; the
     * host then calls onChangeSmsAppDialogPositiveButtonClick when the user agrees.
     */
    public static boolean checkAndChangeToDefaultApp(CustomActionBarActivity activity, String operationName) {
        if (isDefaultSmsApp(activity)) {
            return true;
        }

        activity.showDialogSafely(createChangeSmsAppDialog(activity, operationName), TAG_CHANGE_SMS_APP_DIALOG);
        return false;
    }

    /**
     * Same for a fragment, which gets the dialog's clicks and the request's result itself.
     */
    public static boolean checkAndChangeToDefaultApp(BaseFragment fragment, String operationName) {
        if (isDefaultSmsApp(fragment.requireContext())) {
            return true;
        }

        fragment.showDialogSafely(createChangeSmsAppDialog(fragment.requireContext(), operationName),
                TAG_CHANGE_SMS_APP_DIALOG);
        return false;
    }

    private static AlertDialogFragment createChangeSmsAppDialog(Context context, String operationName) {
        return AlertDialogFragment.newInstance(null,
                context.getString(R.string.change_default_sms_app_message, operationName),
                context.getString(R.string.button_ok),
                context.getString(R.string.button_cancel));
    }

    /**
     * Asks the system to make this app the default SMS app. The result (request code 5000) goes
     * to the fragment when one is given, otherwise to the activity. The current default app is
     * remembered, so the user can be pointed back to it.
     */
    public static void onChangeSmsAppDialogPositiveButtonClick(Activity activity, Fragment fragment) {
        Context context = fragment != null ? fragment.requireContext() : activity;
        String currentDefaultApp = Telephony.Sms.getDefaultSmsPackage(context);

        if (!TextUtils.isEmpty(currentDefaultApp) && !currentDefaultApp.equals(context.getPackageName())) {
            PreferenceHelper.setStringPreference(context, "previous_sms_app", currentDefaultApp);
        }

        Intent intent;
        if (SdkHelper.hasAndroid10()) {
            RoleManager roleManager = context.getSystemService(RoleManager.class);

            if (roleManager == null || !roleManager.isRoleAvailable(RoleManager.ROLE_SMS)) {
                LogHelper.logError(context, "The SMS role is not available on this device");
                return;
            }

            intent = roleManager.createRequestRoleIntent(RoleManager.ROLE_SMS);
        } else {
            intent = new Intent(Telephony.Sms.Intents.ACTION_CHANGE_DEFAULT)
                    .putExtra(Telephony.Sms.Intents.EXTRA_PACKAGE_NAME, context.getPackageName());
        }

        try {
            if (fragment != null) {
                fragment.startActivityForResult(intent, REQUEST_CODE_CHANGE_DEFAULT_SMS_APP);
            } else {
                activity.startActivityForResult(intent, REQUEST_CODE_CHANGE_DEFAULT_SMS_APP);
            }
        } catch (ActivityNotFoundException e) {
            LogHelper.logError(context, "Could not ask to change the default SMS app", e);
        }
    }

    /**
     * Whether, after the request to become the default SMS app returned with this result code,
     * messages may be written: the user accepted, or the app is the default anyway.
     */
    public static boolean defaultSmsAppOperationsAllowed(Context context, int resultCode) {
        boolean allowed = resultCode == Activity.RESULT_OK || isDefaultSmsApp(context);

        if (!allowed) {
            LogHelper.logDebug("The user did not make this app the default SMS app");
        }

        return allowed;
    }

    /**
     * The default SMS app's package name and version, for the logs.
     */
    public static String getDefaultSmsAppDetails(Context context) {
        String packageName = Telephony.Sms.getDefaultSmsPackage(context);

        if (TextUtils.isEmpty(packageName)) {
            return "none";
        }

        try {
            PackageInfo packageInfo = context.getPackageManager().getPackageInfo(packageName, 0);
            return packageName + " " + packageInfo.versionName;
        } catch (PackageManager.NameNotFoundException e) {
            // Other apps may not be visible to this one.
            return packageName;
        }
    }

    public static boolean notifyAboutDefaultSmsApp(Context context) {
        return notifyAboutDefaultSmsApp(context, null);
    }

    /**
     * While this app is the default SMS app, reminds the user to switch back to their messaging
     * app (unless they chose not to be reminded) and returns false. OK opens the screen to change
     * the default SMS app; Cancel finishes the given activity, if any. Returns true when there is
     * nothing to remind of.
     */
    public static boolean notifyAboutDefaultSmsApp(final Context context, final Activity activity) {
        if (!isDefaultSmsApp(context)
                || PreferenceHelper.getBooleanPreference(context, "disable_default_sms_app_reminder")) {
            return true;
        }

        AlertDialogHelper.DisplayMessageWithCheckBox(context,
                context.getString(R.string.default_sms_app_reminder),
                R.string.button_ok,
                (dialog, which, doNotRemind) -> {
                    saveReminderChoice(context, doNotRemind);
                    openChangeBackScreen(context);
                },
                R.string.button_cancel,
                (dialog, which, doNotRemind) -> {
                    saveReminderChoice(context, doNotRemind);
                    if (activity != null) {
                        activity.finish();
                    }
                },
                R.string.do_not_remind,
                false);

        return false;
    }

    private static void saveReminderChoice(Context context, boolean doNotRemind) {
        if (doNotRemind) {
            PreferenceHelper.setBooleanPreference(context, "disable_default_sms_app_reminder", true);
        }
    }

    /**
     * Before Android 10 the system asks directly to make the previous messaging app the default
     * again; from Android 10 on, and when it is not known, the default apps settings open.
     */
    private static void openChangeBackScreen(Context context) {
        String previousApp = PreferenceHelper.getStringPreference(context, "previous_sms_app");
        Intent intent;

        if (!SdkHelper.hasAndroid10() && !TextUtils.isEmpty(previousApp)) {
            intent = new Intent(Telephony.Sms.Intents.ACTION_CHANGE_DEFAULT)
                    .putExtra(Telephony.Sms.Intents.EXTRA_PACKAGE_NAME, previousApp);
        } else {
            intent = new Intent(Settings.ACTION_MANAGE_DEFAULT_APPS_SETTINGS);
        }

        if (!(context instanceof Activity)) {
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        }

        try {
            context.startActivity(intent);
        } catch (ActivityNotFoundException e) {
            LogHelper.logError(context, "Could not open the default SMS app settings", e);
        }
    }
}
