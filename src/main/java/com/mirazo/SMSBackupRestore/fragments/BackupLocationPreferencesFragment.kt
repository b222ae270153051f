/*
 * Lets the user switch each backup destination (email, Dropbox, Google Drive, OneDrive, WebDAV, a
 * local folder) on or off, and keeps the stored "primary_backup_location" string in step with
 * which destinations are still on. Turning a cloud switch on opens that service's setup activity
 * for a result, and onActivityResult keeps the switch on only when the result is RESULT_OK, then
 * passes the outcome to updatePrimaryBackupLocation. Turning local backups on shows a
 * folder-selection dialog, which is held in a field so activity results this fragment does not
 * handle can be forwarded to it. The lateinit preference fields are bound in onCreatePreferences,
 * and the listeners, onActivityResult and onResume all rely on that having run. Relaxing the
 * Wi-Fi-only or charging-only upload rules asks PendingUploadService to try an upload right away.
 */
package com.mirazo.SMSBackupRestore.fragments

import android.app.Activity
import android.content.Intent
import android.os.Bundle
import android.text.TextUtils
import androidx.fragment.app.Fragment
import androidx.preference.Preference
import androidx.preference.SwitchPreference
import com.mirazo.SMSBackupRestore.R
import com.mirazo.SMSBackupRestore.activities.CustomActionBarActivity
import com.mirazo.SMSBackupRestore.activities.DriveSetupActivity
import com.mirazo.SMSBackupRestore.activities.DropboxSetupActivity
import com.mirazo.SMSBackupRestore.activities.EmailSetupActivity
import com.mirazo.SMSBackupRestore.activities.OneDriveSetupActivity
import com.mirazo.SMSBackupRestore.activities.PhoneStorageActivity
import com.mirazo.SMSBackupRestore.activities.PrimaryBackupLocationActivity
import com.mirazo.SMSBackupRestore.services.PendingUploadService
import com.mirazo.SMSBackupRestore.utilities.BackupFileHelper
import com.mirazo.SMSBackupRestore.utilities.Common
import com.mirazo.SMSBackupRestore.utilities.LogHelper
import com.mirazo.SMSBackupRestore.utilities.PreferenceHelper
import com.mirazo.SMSBackupRestore.utilities.ProductHelper
import com.mirazo.SMSBackupRestore.utilities.StorageHelper
import com.mirazo.SMSBackupRestore.utilities.backup.cloud.AddOnHelper

class BackupLocationPreferencesFragment : BasePreferenceFragment(), BackupLocationSelectionDialogFragment.IBackupLocationSelectionHandler {

    private lateinit var mSendBackupToEmail: SwitchPreference
    private lateinit var mSendBackupToDropbox: SwitchPreference
    private lateinit var mSendBackupToDrive: SwitchPreference
    private lateinit var mSendBackupToWebDav: SwitchPreference
    private lateinit var mSendBackupToOneDrive: SwitchPreference
    private lateinit var mKeepBackupsLocally: SwitchPreference
    private lateinit var mKeepBackupsLocallySetting: Preference
    private lateinit var mKeepLastBackupLocally: SwitchPreference
    private lateinit var mStorageSizePreference: Preference
    private lateinit var mPrimaryBackupLocationPreference: Preference
    /**
     * Null until a dialog is either restored in onCreate or created by startFolderSelection; while
     * null, the fallback branch of onActivityResult forwards nothing.
     */
    private var mBackupLocationSelectionDialogFragment : BackupLocationSelectionDialogFragment? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        // After the fragment is recreated, the child fragment manager restores the dialog under
        // the same tag that startFolderSelection uses, so re-linking it here lets results still
        // reach it.
        val backupLocationSelectionFragment = childFragmentManager.findFragmentByTag("backup_location_selection_dialog_fragment") as BackupLocationSelectionDialogFragment?
        if (backupLocationSelectionFragment != null) {
            mBackupLocationSelectionDialogFragment  = backupLocationSelectionFragment
        }
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        // The switch was already turned on when the setup screen was launched, so a non-OK result
        // such as a cancel turns it back off. For example, if Dropbox setup returns
        // RESULT_CANCELED, the switch is unchecked and updatePrimaryBackupLocation("Dropbox",
        // false) reassigns or clears the primary location if it was Dropbox. WEB_DAV_CONNECTOR has
        // no branch of its own, so its results go to the dialog fragment.
        when (requestCode) {
            // Email only has its switch corrected; it never takes part in the primary-location
            // bookkeeping.
            EMAIL_CONNECTOR -> if (mSendBackupToEmail.isChecked) { mSendBackupToEmail.isChecked = resultCode == Activity.RESULT_OK }
            ONE_DRIVE_CONNECTOR ->if (mSendBackupToOneDrive.isChecked) {
                mSendBackupToOneDrive.isChecked = resultCode == Activity.RESULT_OK
                updatePrimaryBackupLocation("OneDrive", resultCode == Activity.RESULT_OK) }
            DROPBOX_CONNECTOR -> if (mSendBackupToDropbox.isChecked) {
                mSendBackupToDropbox.isChecked = resultCode == Activity.RESULT_OK
                updatePrimaryBackupLocation("Dropbox", resultCode == Activity.RESULT_OK) }
            DRIVE_CONNECTOR -> if (mSendBackupToDrive.isChecked) {
                mSendBackupToDrive.isChecked = resultCode == Activity.RESULT_OK
                updatePrimaryBackupLocation("GoogleDrive", resultCode == Activity.RESULT_OK) }
            else -> mBackupLocationSelectionDialogFragment?.processActivityResult(requestCode, resultCode, data, activity)
        }

        super.onActivityResult(requestCode, resultCode, data)
    }

    /**
     * Cancelling the folder dialog changes nothing, so the keep-locally switch stays on.
     */
    override fun onBackupLocationSelectionDialogCancelled(tag: String?) {}

    /**
     * A newly chosen folder changes what the local-folder row should show.
     */
    override fun onBackupLocationSelected(tag: String?, location: String?, selectedPrimaryBackupLocation: Boolean) {
        updateBackupFolderSettingText(mKeepBackupsLocally.isChecked)
    }

    override fun onCreatePreferences(savedInstanceState: Bundle?, rootKey: String?) {
        addPreferencesFromResource(R.xml.backup_location_preferences)

        // The non-null assertions need every one of these keys in backup_location_preferences; a
        // missing key throws a NullPointerException here.
        mSendBackupToEmail = findPreference<SwitchPreference>("send_backup_email")!!
        mSendBackupToDropbox = findPreference<SwitchPreference>("send_backup_dropbox")!!
        mSendBackupToDrive = findPreference<SwitchPreference>("send_backup_drive")!!
        mSendBackupToOneDrive = findPreference<SwitchPreference>("send_backup_one_drive")!!
        mSendBackupToWebDav = findPreference<SwitchPreference>("send_backup_web_dav")!!
        mKeepBackupsLocally = findPreference<SwitchPreference>("keep_backups_locally")!!
        mPrimaryBackupLocationPreference = findPreference<Preference>("primary_backup_location_preference")!!
        // The fragment must be hosted by a CustomActionBarActivity, otherwise this cast throws;
        // the listeners below capture this local value.
        val activity = activity as CustomActionBarActivity
        mPrimaryBackupLocationPreference.intent = Intent(activity, PrimaryBackupLocationActivity::class.java)

        // Settings rows open the setup screen without changing the switch, passing its current
        // state as the upload_enabled extra.
        findPreference<Preference>(EMAIL_SETTINGS_PREFERENCE_KEY)?.setOnPreferenceClickListener {
            startCloudActivity(activity, this, EMAIL_CONNECTOR, mSendBackupToEmail.isChecked)
            true }

        // Returning true lets the framework store the new value at once; when enabling, the setup
        // result may flip it back later in onActivityResult.
        mSendBackupToEmail.setOnPreferenceChangeListener { _: Preference?, newValue: Any? ->
            if (newValue as Boolean) {
                startCloudActivity(activity, this, EMAIL_CONNECTOR, true) }
            true }

        findPreference<Preference>(DROPBOX_SETTINGS_PREFERENCE_KEY)?.setOnPreferenceClickListener {
            startCloudActivity(activity, this, DROPBOX_CONNECTOR, mSendBackupToDropbox.isChecked)
            true }

        // Turning Dropbox off moves the primary location elsewhere if Dropbox held it.
        mSendBackupToDropbox.setOnPreferenceChangeListener { _: Preference?, newValue: Any? ->
            if (newValue as Boolean) {
                startCloudActivity(activity, this, DROPBOX_CONNECTOR, true)
            } else {
                updatePrimaryBackupLocation("Dropbox", false) }
            true }

        findPreference<Preference>(DRIVE_SETTINGS_PREFERENCE_KEY)?.setOnPreferenceClickListener {
            startCloudActivity(activity, this, DRIVE_CONNECTOR, mSendBackupToDrive.isChecked)
            true }

        mSendBackupToDrive.setOnPreferenceChangeListener { _: Preference?, newValue: Any? ->
            if (newValue as Boolean) {
                startCloudActivity(activity, this, DRIVE_CONNECTOR, true)
            } else {
                updatePrimaryBackupLocation("GoogleDrive", false) }
            true }

        findPreference<Preference>(ONEDRIVE_SETTINGS_PREFERENCE_KEY)?.setOnPreferenceClickListener {
            startCloudActivity(activity, this, ONE_DRIVE_CONNECTOR, mSendBackupToOneDrive.isChecked)
            true }

        mSendBackupToOneDrive.setOnPreferenceChangeListener { _: Preference?, newValue: Any? ->
            if (newValue as Boolean) {
                startCloudActivity(activity, this, ONE_DRIVE_CONNECTOR, true)
            } else {
                updatePrimaryBackupLocation("OneDrive", false) }
            true }

        // The WebDAV rows are retitled with a note about the paid edition and disabled, and no
        // listeners are attached to them here.
        val webDavPreference = findPreference<Preference>(WEBDAV_SETTINGS_PREFERENCE_KEY)
        if (webDavPreference != null) {
            webDavPreference.title = getString(R.string.something_settings, getString(R.string.web_dav))
            mSendBackupToWebDav.title = getString(R.string.upload_to, getString(R.string.web_dav))
            mSendBackupToWebDav.summary = (getString(R.string.web_dav_description)
                    + "\n\n" + getString(R.string.feature_only_available_on_pro))
            mSendBackupToWebDav.isEnabled = false
            webDavPreference.isEnabled = false
        }
        mKeepBackupsLocallySetting = findPreference<Preference>(KEEP_BACKUPS_LOCALLY_SETTING)!!
        // The summary is filled from the stored switch state before any listener can change it.
        updateBackupFolderSettingText(mKeepBackupsLocally.isChecked)

        mKeepBackupsLocallySetting.setOnPreferenceClickListener {
            startFolderSelection()
            true }

        // The keep-last-backup switch can be used only while local backups are off; turning local
        // backups on also opens folder selection and may make "Local" the primary location.
        mKeepBackupsLocally.setOnPreferenceChangeListener { _: Preference?, newValue: Any? ->
            val preferenceEnabled = newValue as Boolean
            if (preferenceEnabled) {
                startFolderSelection()
            }
            mKeepLastBackupLocally.isEnabled = !preferenceEnabled
            updatePrimaryBackupLocation("Local", preferenceEnabled)
            true }

        // The local-backups listener above reads this field only when it runs, which happens after
        // this assignment.
        mKeepLastBackupLocally = findPreference<SwitchPreference>(KEEP_LAST_BACKUP_LOCALLY_PREFERENCE)!!
        mKeepLastBackupLocally.setOnPreferenceChangeListener { _: Preference?, newValue: Any? ->
            val keepLocally = newValue as Boolean
            // Stored inverted: checking the switch writes false to
            // "do_not_keep_last_backup_locally", unchecking writes true.
            PreferenceHelper.setBooleanPreference(
                activity,
                "do_not_keep_last_backup_locally",
                !keepLocally
            )
            true }
        val disallowedLocally = PreferenceHelper.getBooleanPreference(
            activity,
            "do_not_keep_last_backup_locally"
        )
        // Read back with the same inversion so the switch matches what was stored.
        mKeepLastBackupLocally.isChecked = !disallowedLocally
        mKeepLastBackupLocally.isEnabled = !mKeepBackupsLocally.isChecked

// Storage Size Preference
        mStorageSizePreference = findPreference<Preference>(PHONE_STORAGE_SIZE_PREFERENCE)!!
        mStorageSizePreference.intent = Intent(activity, PhoneStorageActivity::class.java)

// Wi-Fi settings preference
        val wifiPreference = findPreference<SwitchPreference>("upload_wifi_only")
        if (wifiPreference != null) {
            // The starting state comes from Common.checkAndMergeWifiUploadSettings rather than
            // straight from this switch's own stored value.
            wifiPreference.isChecked = Common.checkAndMergeWifiUploadSettings(activity)
            wifiPreference.setOnPreferenceChangeListener { _: Preference?, newValue: Any? ->
                val wifiOnly = newValue as Boolean
                // Written explicitly because the framework stores the new value only after this
                // listener returns, and the upload check below runs before then.
                PreferenceHelper.setBooleanPreference(activity, "upload_wifi_only", wifiOnly)
                // If Wi-Fi only was unchecked, try to start the upload now
                if (!wifiOnly) {
                    LogHelper.logDebug("Upload on wifi preference changed. Allowed to upload over data.")
                    PendingUploadService.checkConditionsAndStartUpload(activity)
                }
                true }
        }

// Charging settings preference
        val chargingPreference = findPreference<Preference>("upload_charging_only")
        if (chargingPreference != null) {
            // Only turning the rule off is written through PreferenceHelper, so the stored value
            // is already false before the upload attempt; turning it on is stored by the framework
            // once true is returned.
            chargingPreference.setOnPreferenceChangeListener { _: Preference?, newValue: Any ->
                val chargingOnly = newValue as Boolean
                // If Charging only was unchecked, try to start the upload now
                if (!chargingOnly) {
                    val uploadActivity = activity
                    PreferenceHelper.setBooleanPreference(
                        uploadActivity,
                        "upload_charging_only",
                        false
                    )
                    LogHelper.logDebug("Upload on charging preference changed. Allowed to upload while not charging.")
                    PendingUploadService.checkConditionsAndStartUpload(uploadActivity)
                }
                true }
        }
    }

    /**
     * Opens WebDAV setup with the current switch state, in the same way as the other settings
     * rows.
     */
    private fun webDavSettingsClicked(activity: CustomActionBarActivity, preference: Preference): Boolean {
        startCloudActivity(activity, this, WEB_DAV_CONNECTOR, mSendBackupToWebDav.isChecked)
        return true
    }

    /**
     * Mirrors the cloud switch listeners: enabling opens setup, and disabling may move the primary
     * location away from "WebDAV".
     */
    private fun webdavChanged(activity: CustomActionBarActivity, preference: Preference, newValue: Any?): Boolean {
        if (newValue as Boolean) {
            startCloudActivity(activity, this, WEB_DAV_CONNECTOR, true)
        } else {
            updatePrimaryBackupLocation("WebDAV", false)
        }
        return true
    }

    /**
     * Both summaries are refreshed on resume because PhoneStorageActivity and
     * PrimaryBackupLocationActivity, opened through preference intents, can change these values
     * while this screen is paused.
     */
    override fun onResume() {
        super.onResume()
        val activity = activity
        // Storage Size Preference
        if (PreferenceHelper.preferenceExists(activity, "storage_threshold_value")) {
            mStorageSizePreference.summary = getString(R.string.phone_storage_threshold_summary,
                StorageHelper.getCurrentThresholdForDisplay(activity))
        }
        updatePrimaryLocationSummary()
    }

    /**
     * A null or empty stored location shows the "not set" text; any other value is turned into a
     * display name by Common.
     */
    private fun updatePrimaryLocationSummary() {
        val primaryLocation = PreferenceHelper.getStringPreference(context,
            "primary_backup_location")
        if (primaryLocation.isNullOrEmpty()) {
            mPrimaryBackupLocationPreference.summary = getString(R.string.primary_backup_location_summary, getString(R.string.not_set))
        } else {
            mPrimaryBackupLocationPreference.summary = getString(
                R.string.primary_backup_location_summary,
                getString(R.string.set_to, Common.getBackupLocationNameForDisplay(context, primaryLocation))
            )
        }
    }

    private fun updateBackupFolderSettingText(keepBackupsLocally: Boolean) {
        var folderText: String? = null
        if (keepBackupsLocally) {
            val localContext = context
            val backupFolder = BackupFileHelper.Instance().getBackupFolder(localContext)
            if (!backupFolder.isNullOrEmpty()) {
                folderText = if (backupFolder.contains("content://")) {
                    BackupFileHelper.Instance().getFolderDisplayName(localContext, backupFolder)
                } else {
                    backupFolder
                }
            }
        }
        mKeepBackupsLocallySetting.summary = folderText ?: "";
    }

    /**
     * Keeps the primary location valid after a destination is switched on or off. If the
     * destination being turned off is the primary one, a replacement is picked from those still
     * on; the checks run Local, WebDAV, OneDrive, Dropbox, GoogleDrive, and a later match
     * overrides an earlier one. For example, if primary "Dropbox" is turned off while Local and
     * OneDrive are on, "OneDrive" becomes primary. If nothing else is on, null is stored. If no
     * primary is set and a destination is switched on, it becomes primary. In every other case the
     * stored value is unchanged.
     */
    private fun updatePrimaryBackupLocation(backupLocation: String, settingChecked: Boolean) {
        val activity = activity
        val primaryLocation = PreferenceHelper.getStringPreference(activity,
            "primary_backup_location")
        if (!TextUtils.isEmpty(primaryLocation) && primaryLocation == backupLocation && !settingChecked) {
            var newPrimaryLocation: String? = null
            // Each check skips the destination being turned off by name, because when this is
            // called from a change listener that destination's switch still shows its old, checked
            // state.
            if ("Local" != backupLocation && mKeepBackupsLocally.isChecked) {
                newPrimaryLocation = "Local"
            }
            if ("WebDAV" != backupLocation && mSendBackupToWebDav.isChecked) {
                newPrimaryLocation = "WebDAV"
            }
            if ("OneDrive" != backupLocation && mSendBackupToOneDrive.isChecked) {
                newPrimaryLocation = "OneDrive"
            }
            if ("Dropbox" != backupLocation && mSendBackupToDropbox.isChecked) {
                newPrimaryLocation = "Dropbox"
            }
            if ("GoogleDrive" != backupLocation && mSendBackupToDrive.isChecked) {
                newPrimaryLocation = "GoogleDrive"
            }
            if (TextUtils.isEmpty(newPrimaryLocation)) {
                LogHelper.logDebug("Un-setting primary backup location")
            } else {
                LogHelper.logDebug("Setting primary backup location to $newPrimaryLocation")
            }
            PreferenceHelper.setStringPreference(activity, "primary_backup_location", newPrimaryLocation)
        } else if (TextUtils.isEmpty(primaryLocation) && settingChecked) {
            PreferenceHelper.setStringPreference(activity, "primary_backup_location", backupLocation)
        }
        updatePrimaryLocationSummary()
    }

    /**
     * The new dialog is stored before it is shown, so results it starts are forwarded to it by
     * onActivityResult.
     */
    private fun startFolderSelection() {
        val backupFolderSelectionFragment = BackupLocationSelectionDialogFragment
            .createLocalBackupOptionsDialog(false)
        mBackupLocationSelectionDialogFragment = backupFolderSelectionFragment
        this.showDialogSafely(backupFolderSelectionFragment, "backup_location_selection_dialog_fragment")
    }

    companion object {
        /**
         * These serve both as connector types and as request codes, and onActivityResult uses them
         * to tell connector results apart from the dialog's.
         */
        const val EMAIL_CONNECTOR = 6010
        const val DRIVE_CONNECTOR = 6011
        const val DROPBOX_CONNECTOR = 6012
        const val ONE_DRIVE_CONNECTOR = 6013
        const val WEB_DAV_CONNECTOR = 6014
        private const val PHONE_STORAGE_SIZE_PREFERENCE = "phone_storage_size_preference"
        private const val KEEP_BACKUPS_LOCALLY_SETTING = "keep_backups_locally_setting"
        private const val EMAIL_SETTINGS_PREFERENCE_KEY = "send_backup_email_settings"
        private const val DROPBOX_SETTINGS_PREFERENCE_KEY = "send_backup_dropbox_settings"
        private const val DRIVE_SETTINGS_PREFERENCE_KEY = "send_backup_drive_settings"
        private const val WEBDAV_SETTINGS_PREFERENCE_KEY = "send_backup_web_dav_settings"
        private const val ONEDRIVE_SETTINGS_PREFERENCE_KEY = "send_backup_one_drive_settings"
        private const val PRIMARY_BACKUP_LOCATION_PREFERENCE = "primary_backup_location_preference"
        private const val KEEP_LAST_BACKUP_LOCALLY_PREFERENCE = "keep_last_backup_locally"

        /**
         * Maps a connector code to its setup intent; an unknown code, or a null WebDAV intent,
         * launches nothing. If the SMS network add-on is installed, checkAndUninstallAddOn is
         * called instead and no setup screen opens, so no result comes back. Otherwise the intent
         * is started for a result through the fragment when one is given, so the result reaches
         * that fragment's onActivityResult, and through the activity when the fragment is null.
         */
        @JvmStatic
        fun startCloudActivity(callingActivity: CustomActionBarActivity, callingFragment: Fragment?, connectorType: Int, uploadEnabled: Boolean) {
            var cloudSettings: Intent? = null
            when (connectorType) {
                EMAIL_CONNECTOR -> cloudSettings = Intent(callingActivity, EmailSetupActivity::class.java)
                DRIVE_CONNECTOR -> cloudSettings = Intent(callingActivity, DriveSetupActivity::class.java)
                DROPBOX_CONNECTOR -> cloudSettings = Intent(callingActivity, DropboxSetupActivity::class.java)
                ONE_DRIVE_CONNECTOR -> cloudSettings = Intent(callingActivity, OneDriveSetupActivity::class.java)
                // The WebDAV setup intent comes from ProductHelper and is declared nullable, so it
                // may be null.
                WEB_DAV_CONNECTOR -> cloudSettings = ProductHelper.getWebDavActivityIntent(callingActivity)
            }
            if (cloudSettings != null) {
                if (AddOnHelper.isSmsNetworkAddonInstalled(callingActivity)) {
                    AddOnHelper.checkAndUninstallAddOn(callingActivity)
                } else {
                    // Tells the setup screen whether uploads to this destination are switched on.
                    cloudSettings.putExtra("upload_enabled", uploadEnabled)
                    when {
                        callingFragment == null -> callingActivity.startActivityForResult(cloudSettings, connectorType)
                        else -> callingFragment.startActivityForResult(cloudSettings, connectorType)
                    }
                }
            }
        }
    }
}
