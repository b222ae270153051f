/*
 * Converts preferences saved by earlier app versions into their current keys and formats, then
 * deletes the old keys. The single static entry point runs independent migration steps in a fixed
 * order, all reading and writing shared settings through PreferenceHelper. Each step is guarded:
 * it runs only while an old key exists or a new key is missing, and it removes that old key or
 * writes that new key. A second call therefore changes nothing unless old keys have reappeared.
 */
package com.mirazo.SMSBackupRestore.utilities.preferences

import android.content.Context
import com.mirazo.SMSBackupRestore.activities.PhoneStorageActivity
import com.mirazo.SMSBackupRestore.models.CallsBackupStatus
import com.mirazo.SMSBackupRestore.models.MessagesBackupStatus
import com.mirazo.SMSBackupRestore.utilities.Common
import com.mirazo.SMSBackupRestore.utilities.LogHelper
import com.mirazo.SMSBackupRestore.utilities.PreferenceHelper
import com.mirazo.SMSBackupRestore.utilities.StorageHelper
import kotlin.math.max

/**
 * Handles migration of obsolete preferences from older versions to most recent
 */
class ObsoletePreferenceHelper {

  companion object {
    /**
     * These two keys are only checked and removed at the end of the migration, never read.
     */
    private const val FOUND_RCS_EVIDENCE = "found_rcs_evidence"
    private const val SUPPRESS_RCS_WARNING = "suppress_rcs_warning"

    /**
     * Old archive-mode key names, some containing spaces, kept exactly as they were stored so the
     * lookups match.
     */
    private const val USE_ARCHIVE_MODE = "Use Archive Mode"
    private const val ARCHIVE_LAST_BACKUP_CALL_DATE = "Last Backup Call Date"
    private const val ARCHIVE_LAST_BACKUP_CALL_ID = "pref_last_backup_call_id"
    private const val ARCHIVE_LAST_BACKUP_MESSAGE_DATE = "Last Backup Message Date"
    private const val ARCHIVE_LAST_BACKUP_MESSAGE_ID = "pref_last_backup_message_id"
    private const val ARCHIVE_LAST_BACKUP_MMS_ID = "last_mms_id"

    /**
     * Unlike the other keys, these two are public, so code outside this class can refer to them.
     */
    const val ENABLE_MMS_BACKUP = "enable_mms_backup"
    const val BACKUP_TEXT_MMS_ONLY = "backup_text_mms_only"
    private const val STORAGE_THRESHOLD_PERCENTAGE = "STORAGE_THRESHOLD_PERCENTAGE"


    @JvmStatic
    fun removeObsoletePreferences(context: Context) {

      // Turns the old percentage of total storage into an absolute megabyte value under
      // storage_threshold_value.
      if (PreferenceHelper.preferenceExists(context, STORAGE_THRESHOLD_PERCENTAGE)) {
        val storageThresholdPct =
          PreferenceHelper.getIntPreference(context, STORAGE_THRESHOLD_PERCENTAGE)
        // A percentage of zero or less becomes 0 MB. For example, 68719476736 bytes total at 10%
        // gives 6871947673 bytes, and dividing by 1048576 truncates to 6553 MB.
        val thresholdSizeMb: Int = if (storageThresholdPct > 0) {
          val totalStorage: Long = StorageHelper.getTotalStorage(context)

          // A total of zero or less would give a useless threshold, so the default maximum size is
          // used instead.
          if (totalStorage <= 0) {
            LogHelper.logWarn("Total storage returned was 0, using default storage size.")
            PhoneStorageActivity.DEFAULT_STORAGE_MAX_MB
          } else {
            // Multiplying before dividing keeps whole-byte precision for small percentages.
            val thresholdSizeBytes = (totalStorage * storageThresholdPct) / 100
            // The floor of 1 keeps a positive percentage from mapping to 0, the value written for
            // a non-positive percentage.
            max((thresholdSizeBytes / (1024 * 1024)).toInt(), 1)
          }
        } else {
          0
        }

        LogHelper.logDebug("Replacing $storageThresholdPct $STORAGE_THRESHOLD_PERCENTAGE with $thresholdSizeMb storage_threshold_value")
        PreferenceHelper.setIntPreference(context, "storage_threshold_value", thresholdSizeMb)

        // Removing the old key after writing the new one is what makes this block skip on later
        // calls.
        PreferenceHelper.removePreference(context, STORAGE_THRESHOLD_PERCENTAGE)
      }


      // This step is guarded by the absence of the new key rather than the presence of the old
      // one.
      if (!PreferenceHelper.preferenceExists(context, "backup_type")) {
        val useArchiveMode = PreferenceHelper.getBooleanPreference(context, USE_ARCHIVE_MODE)

        // 2 is the archive backup type, 1 the standard one
        if (useArchiveMode) {
          PreferenceHelper.setIntPreference(context, "backup_type", 2)
        } else {
          PreferenceHelper.setIntPreference(context, "backup_type", 1)
        }
        // remove even if the preference does not exist
        PreferenceHelper.removePreference(context, USE_ARCHIVE_MODE)
      }


      // migrate archive mode call backup status, if it exists
      if (PreferenceHelper.preferenceExists(context, ARCHIVE_LAST_BACKUP_CALL_DATE)) {
        // The general last backup time seeds the status object, and the archive-specific date and
        // id are copied onto it before it is stored as JSON.
        val currentBackupTime = PreferenceHelper.getLongPreference(context, "last_backup_date")
        val callBackupStatus = CallsBackupStatus(currentBackupTime, "")

        callBackupStatus.LastCallDate =
          PreferenceHelper.getLongPreference(context, ARCHIVE_LAST_BACKUP_CALL_DATE)
        callBackupStatus.LastCallId =
          PreferenceHelper.getLongPreference(context, ARCHIVE_LAST_BACKUP_CALL_ID)

        PreferenceHelper.setJsonPreference(context, "archive_calls_status", callBackupStatus)

        // Removing the date key stops this block from running again; the id key is removed
        // alongside it.
        PreferenceHelper.removePreference(context, ARCHIVE_LAST_BACKUP_CALL_DATE)
        PreferenceHelper.removePreference(context, ARCHIVE_LAST_BACKUP_CALL_ID)
      }

      // migrate archive mode message backup status, if it exists
      if (PreferenceHelper.preferenceExists(context, ARCHIVE_LAST_BACKUP_MESSAGE_DATE)) {
        // Same pattern as the call migration, with three old keys folded into one JSON status.
        val currentBackupTime = PreferenceHelper.getLongPreference(context, "last_backup_date")
        val messagesBackupStatus = MessagesBackupStatus(currentBackupTime, "")

        messagesBackupStatus.LastMessageDate =
          PreferenceHelper.getLongPreference(context, ARCHIVE_LAST_BACKUP_MESSAGE_DATE)
        messagesBackupStatus.LastSmsId =
          PreferenceHelper.getLongPreference(context, ARCHIVE_LAST_BACKUP_MESSAGE_ID)
        messagesBackupStatus.LastMmsId =
          PreferenceHelper.getLongPreference(context, ARCHIVE_LAST_BACKUP_MMS_ID)

        PreferenceHelper.setJsonPreference(
          context,
          "archive_messages_status",
          messagesBackupStatus
        )

        PreferenceHelper.removePreference(context, ARCHIVE_LAST_BACKUP_MESSAGE_DATE)
        PreferenceHelper.removePreference(context, ARCHIVE_LAST_BACKUP_MESSAGE_ID)
        PreferenceHelper.removePreference(context, ARCHIVE_LAST_BACKUP_MMS_ID)
      }

      // consolidate old MMS preferences into the media backup preference
      if (PreferenceHelper.preferenceExists(context, BACKUP_TEXT_MMS_ONLY)
        || PreferenceHelper.preferenceExists(context, ENABLE_MMS_BACKUP)
      ) {
        // Media backup ends up on only when MMS backup was on and text-only was off. For example,
        // on plus text-only off gives true, on plus text-only on gives false, and off gives false.
        val backupMms =
          PreferenceHelper.getBooleanPreference(context, ENABLE_MMS_BACKUP)
        if (backupMms) {
          val textOnly = PreferenceHelper.getBooleanPreference(context, BACKUP_TEXT_MMS_ONLY)
          PreferenceHelper.setBooleanPreference(context, "enable_media_backup", !textOnly)
        } else {
          PreferenceHelper.setBooleanPreference(context, "enable_media_backup", false)
        }

        PreferenceHelper.removePreference(context, BACKUP_TEXT_MMS_ONLY)
        PreferenceHelper.removePreference(context, ENABLE_MMS_BACKUP)

        // Sits inside the MMS block, so it runs once per migration; it only ever enables RCS
        // backup and never disables it.
        if (Common.isSamsungDevice()) {
          // enable RCS backup if running on a Samsung device
          PreferenceHelper.setBooleanPreference(context, "enable_rcs_backup", true)
        }
      }

      // remove old RCS warning preferences
      if (PreferenceHelper.preferenceExists(context, FOUND_RCS_EVIDENCE)) {
        // Each key is removed only if present, since the two may exist independently.
        PreferenceHelper.removePreference(context, FOUND_RCS_EVIDENCE)
      }
      if (PreferenceHelper.preferenceExists(context, SUPPRESS_RCS_WARNING)) {
        PreferenceHelper.removePreference(context, SUPPRESS_RCS_WARNING)
      }
    }
  }

}
