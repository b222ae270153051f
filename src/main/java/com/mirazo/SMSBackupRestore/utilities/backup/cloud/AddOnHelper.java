package com.mirazo.SMSBackupRestore.utilities.backup.cloud;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;

import com.dropbox.core.android.AuthActivity;
import com.mirazo.SMSBackupRestore.R;
import com.mirazo.SMSBackupRestore.activities.CustomActionBarActivity;
import com.mirazo.SMSBackupRestore.controls.AlertDialogFragment;
import com.mirazo.SMSBackupRestore.utilities.Common;
import com.mirazo.SMSBackupRestore.utilities.LogHelper;

/**
 * Helper to perform specific tasks
 * related to Network SMS backup add on
 */
public class AddOnHelper {

	/**
	 * The same package name is used to detect the add-on and to open its app info screen.
	 */
	private static final String NETWORK_SMS_ADDON_PACKAGE_NAME = "com.mirazo.SMSBackupRestoreNetworkAddon";
    public static final String TAG_UNINSTALL_ADD_ON = "uninstall_add_on";

	/**
	 * If the add on is installed then show a message to user and open the add on screen to uninstall
	 * if required
	 *
	 * @param activity Activity
	 */
    public static void checkAndUninstallAddOn(final CustomActionBarActivity activity) {
        if (isSmsNetworkAddonInstalled(activity)) {
            AlertDialogFragment uninstallAddonDialog = AlertDialogFragment.newInstance(null,
                    activity.getString(R.string.please_uninstall_network_addon),
                    activity.getString(R.string.uninstall_addon_button_text), activity.getString(R.string.button_cancel));
            // Nothing is shown when the add-on is absent. TAG_UNINSTALL_ADD_ON is public so other
            // code can find this dialog by its tag.
            activity.showDialogSafely(uninstallAddonDialog, TAG_UNINSTALL_ADD_ON);
        }
    }

    /**
     * Checks if SMS Network Add on is installed
     *
     * @param context Context
     * @return true, if Network SMS Add on is installed
     */
    public static boolean isSmsNetworkAddonInstalled(Context context) {
        return isAppInstalled(NETWORK_SMS_ADDON_PACKAGE_NAME, context);
    }

    /**
	 * Open the add on info screen
	 *
	 * @param activity Activity
	 */
    public static void openAddOnInfoScreen(Activity activity) {
        try {
            // If the add-on's info screen cannot be resolved, this falls back to the general
            // application list below.
            activity.startActivity(Common.createSettingsIntent(NETWORK_SMS_ADDON_PACKAGE_NAME));
        } catch (ActivityNotFoundException e) {
            LogHelper.logError(activity, "Could not open app info screen. Opening generic apps screen", e);
            // Fall back to the generic applications list
            activity.startActivity(new Intent(android.provider.Settings.ACTION_MANAGE_APPLICATIONS_SETTINGS));
        }
    }
    
    /**
     * Returns false when there is no PackageManager or the package is not found. A missing package
     * is logged at info level, not treated as an error.
     */
    private static boolean isAppInstalled(String uri, Context context) {
        PackageManager packageManager = context.getPackageManager();
        boolean appInstalled;
        if (packageManager != null) {
        	try {
				// Flags of 0 are enough because only the existence of the package is checked.
				appInstalled = packageManager.getPackageInfo(uri, 0) != null;
			} catch (PackageManager.NameNotFoundException e) {
				LogHelper.logInfo(uri + " not found on phone");
				appInstalled = false;
			}
        } else {
        	appInstalled = false;
        }
        return appInstalled;
    }

    /**
     * Enables the Dropbox auth activity if it is currently not enabled,
     * so that the Dropbox SDK is able to start it.
     *
     * @param context Context
     */
    static void enableDropboxAuthActivity(final Context context) {
        try {
            final PackageManager packageManager = context.getPackageManager();
            final ComponentName componentName = new ComponentName(context, AuthActivity.class);

            // The setting is written only when it is not already enabled. DONT_KILL_APP keeps the
            // app's process running after the change.
            if (packageManager.getComponentEnabledSetting(componentName)
                    != PackageManager.COMPONENT_ENABLED_STATE_ENABLED) {
                LogHelper.logDebug("Dropbox auth activity not enabled. Enabling it");
                // The component is not enabled. Enable it
                packageManager.setComponentEnabledSetting(componentName,
                        PackageManager.COMPONENT_ENABLED_STATE_ENABLED, PackageManager.DONT_KILL_APP);
            }
        } catch (Exception exception) {
            // Any failure is logged and swallowed, so callers carry on even if the activity could
            // not be enabled.
            LogHelper.logError(context, "Exception enabling Dropbox auth activity", exception);
        }
    }
}
