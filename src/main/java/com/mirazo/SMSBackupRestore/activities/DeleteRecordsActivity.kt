/*
 * Lets the user choose which record types (call logs, SMS, MMS, RCS) to delete, then runs the
 * deletion as a DeleteRecordsTask fragment. The delete button checks and saves the checkbox
 * choices, builds a DeleteOptions and shows a yes/no confirmation before performDeleteRecords
 * starts the task. Message types first need approval from DefaultSmsAppHelper, and a result for
 * request code 5000 can resume the delete. The task callbacks drive a cancellable progress dialog
 * whose text follows the reported stage, then a result dialog. mDeleteOptions is the state shared
 * by all these steps and is kept across recreation through the saved-instance bundle.
 */
package com.mirazo.SMSBackupRestore.activities

import android.content.DialogInterface
import android.content.Intent
import android.os.Bundle
import android.view.View
import com.mirazo.SMSBackupRestore.R
import com.mirazo.SMSBackupRestore.controls.AlertDialogFragment
import com.mirazo.SMSBackupRestore.controls.DialogFragmentCommon
import com.mirazo.SMSBackupRestore.controls.ProgressDialogFragment
import com.mirazo.SMSBackupRestore.databinding.DeleteRecordsActivityBinding
import com.mirazo.SMSBackupRestore.fragments.AsyncTaskFragment
import com.mirazo.SMSBackupRestore.models.DeleteOptions
import com.mirazo.SMSBackupRestore.tasks.DeleteRecordsTask
import com.mirazo.SMSBackupRestore.utilities.Common
import com.mirazo.SMSBackupRestore.utilities.DefaultSmsAppHelper
import com.mirazo.SMSBackupRestore.utilities.PreferenceHelper

/**
 * Activity to delete records
 */
class DeleteRecordsActivity : ProtectedActivity(), AsyncTaskFragment.IAsyncTaskCallBacks,
        DialogFragmentCommon.IAlertDialogClickHandler {

    /**
     * onDialogPositiveClick and onDialogCancel compare the dialog tags to tell which dialog sent
     * the event. onSaveInstanceState and onCreate share the bundle key.
     */
    companion object {
        /**
         * The tag used for confirmation dialog
         */
        const val CONFIRMATION_DIALOG_TAG = "confirmation_dialog"

        /**
         * The tag used for the result dialog
         */
        const val RESULT_DIALOG_TAG = "delete_result_dialog"

        /**
         * The tag used for the progress dialog
         */
        const val DELETE_PROGRESS_DIALOG_TAG = "delete_progress_dialog"

        /**
         * The name of the delete options bundle key
         */
        const val DELETE_OPTIONS_BUNDLE_NAME = "delete_options"
    }

    /**
     * The activity binding
     */
    private lateinit var mBinding: DeleteRecordsActivityBinding

    /**
     * Whether the user confirmed deletion
     */
    private var mConfirmed = false

    /**
     * The delete options
     */
    private var mDeleteOptions: DeleteOptions? = null

    /**
     * The delete records task
     */
    private var mDeleteRecordsTask: DeleteRecordsTask? = null

    /**
     * The progress dialog
     */
    private var mProgressDialog: ProgressDialogFragment? = null

    /*
     * Initializes the activity
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        mBinding = DeleteRecordsActivityBinding.inflate(layoutInflater)

        setContentView(mBinding.root)

        // Restored options take priority over preferences, so a recreated activity shows the
        // selection in progress. The value must also be non-null because onSaveInstanceState
        // stores mDeleteOptions even when it is still null. This check is what lets the lines
        // below use !!.
        if (savedInstanceState != null && savedInstanceState.containsKey(DELETE_OPTIONS_BUNDLE_NAME)
                && savedInstanceState.getSerializable(DELETE_OPTIONS_BUNDLE_NAME) != null) {
            mDeleteOptions = savedInstanceState.getSerializable(DELETE_OPTIONS_BUNDLE_NAME) as DeleteOptions?
            mBinding.deleteRecordsCallsCheckbox.isChecked = mDeleteOptions!!.CallLogs
            mBinding.deleteRecordsSmsCheckbox.isChecked = mDeleteOptions!!.Sms
            mBinding.deleteRecordsMmsCheckbox.isChecked = mDeleteOptions!!.Mms
            mBinding.deleteRecordsRcsCheckbox.isChecked = mDeleteOptions!!.Rcs
        } else {
            // With no saved options, each checkbox starts from the preference the delete button
            // last wrote under the same key.
            mBinding.deleteRecordsCallsCheckbox.isChecked = PreferenceHelper.getBooleanPreference(this,
                    "delete_dialog_calls_checked")
            mBinding.deleteRecordsSmsCheckbox.isChecked = PreferenceHelper.getBooleanPreference(this,
                    "delete_dialog_sms_checked")
            mBinding.deleteRecordsMmsCheckbox.isChecked = PreferenceHelper.getBooleanPreference(this,
                    "delete_dialog_mms_checked")
            mBinding.deleteRecordsRcsCheckbox.isChecked = PreferenceHelper.getBooleanPreference(this,
                    "delete_dialog_rcs_checked")
        }

        // When Common.isSamsungDevice() returns false, the RCS box is hidden and unchecked, so Rcs
        // can never be true here even if it was restored or remembered as true.
        if (!Common.isSamsungDevice()) {
            mBinding.deleteRecordsRcsCheckbox.visibility = View.GONE
            mBinding.deleteRecordsRcsCheckbox.isChecked = false
        }

        mBinding.deleteRecordsDeleteButton.setOnClickListener {
            // If all four boxes are unchecked, nothing is saved or built; only an untagged alert
            // is shown.
            if (!mBinding.deleteRecordsCallsCheckbox.isChecked && !mBinding.deleteRecordsSmsCheckbox.isChecked
                    && !mBinding.deleteRecordsMmsCheckbox.isChecked && !mBinding.deleteRecordsRcsCheckbox.isChecked) {
                // Selection is invalid
                showDialogSafely(AlertDialogFragment.newInstance(getString(R.string.delete_selection_invalid)),
                        null)
            } else {
                // The choices are saved only for a valid selection, which becomes the starting
                // state the next time the screen opens fresh.
                PreferenceHelper.setBooleanPreference(this@DeleteRecordsActivity,
                        "delete_dialog_calls_checked",
                        mBinding.deleteRecordsCallsCheckbox.isChecked)
                PreferenceHelper.setBooleanPreference(this@DeleteRecordsActivity,
                        "delete_dialog_sms_checked",
                        mBinding.deleteRecordsSmsCheckbox.isChecked)
                PreferenceHelper.setBooleanPreference(this@DeleteRecordsActivity,
                        "delete_dialog_mms_checked",
                        mBinding.deleteRecordsMmsCheckbox.isChecked)
                PreferenceHelper.setBooleanPreference(this@DeleteRecordsActivity,
                        "delete_dialog_rcs_checked",
                        mBinding.deleteRecordsRcsCheckbox.isChecked)

                // A new DeleteOptions is built on every valid click, so the options saved and
                // handed to the task match the boxes at this click.
                mDeleteOptions = DeleteOptions()
                mDeleteOptions!!.CallLogs = mBinding.deleteRecordsCallsCheckbox.isChecked
                mDeleteOptions!!.Sms = mBinding.deleteRecordsSmsCheckbox.isChecked
                mDeleteOptions!!.Mms = mBinding.deleteRecordsMmsCheckbox.isChecked
                mDeleteOptions!!.Rcs = mBinding.deleteRecordsRcsCheckbox.isChecked
                confirmBeforeDeleting()
            }
        }
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)

        // For request code 5000, the delete resumes only if options still exist and
        // DefaultSmsAppHelper accepts the resultCode. Otherwise the options are cleared, so a
        // later save stores null.
        if (requestCode == 5000) {
            if (mDeleteOptions != null && DefaultSmsAppHelper.defaultSmsAppOperationsAllowed(this, resultCode)) {
                performDeleteRecords()
            } else {
                mDeleteOptions = null
            }
        }
    }

    override fun onAsyncTaskCancelled(fragmentTag: String, result: Any?) {
        if ("delete_records_task" == fragmentTag) {
            // Once the activity is finishing, the dialog is not dismissed.
            if (mProgressDialog != null) {
                if (!isFinishing) {
                    dismissDialogSafely(mProgressDialog!!)
                }
            }
        }
    }

    override fun onAsyncTaskPostExecute(fragmentTag: String, result: Any?) {
        if ("delete_records_task" == fragmentTag) {
            if (mProgressDialog != null) {
                if (!isFinishing) {
                    dismissDialogSafely(mProgressDialog!!)
                }
            }

            // A non-null task result is shown as its text. For example, a null result becomes the
            // "operation succeeded" string formatted with the delete label.
            var message = result?.toString()
            if (message == null) {
                message = getString(R.string.operation_succeeded, getString(R.string.delete))
            }

            showDialogSafely(AlertDialogFragment.newInstance(message), RESULT_DIALOG_TAG)
        }
    }

    override fun onAsyncTaskPreExecute(fragmentTag: String) {
        if ("delete_records_task" == fragmentTag) {
            // The cancel button lets the user cancel the task, which comes back through
            // onDialogCancel under DELETE_PROGRESS_DIALOG_TAG.
            mProgressDialog = ProgressDialogFragment.Builder(this)
                    .setMessage(getString(R.string.deleting_records))
                    .setShowCancelButton(true)
                    .build()
            showDialogSafely(mProgressDialog!!, DELETE_PROGRESS_DIALOG_TAG)
        }
    }

    override fun onAsyncTaskProgressUpdate(fragmentTag: String?, vararg values: Int?) {
        // The first value is the stage number: 1 is call logs, 2 is SMS, 3 is MMS, 4 is RCS and 5
        // is threads. Any other number leaves the message unchanged. The fragment tag is not
        // checked here.
        when (values[0]) {
            1 -> mProgressDialog?.setMessage(getString(R.string.deleting_call_logs))
            2 -> mProgressDialog?.setMessage(getString(R.string.deleting_sms))
            3 -> mProgressDialog?.setMessage(getString(R.string.deleting_mms))
            4 -> mProgressDialog?.setMessage(getString(R.string.deleting_rcs))
            5 -> mProgressDialog?.setMessage(getString(R.string.deleting_threads))
        }
    }

    override fun onDialogCancel(tag: String?, dialog: DialogInterface?) {
        if (DELETE_PROGRESS_DIALOG_TAG == tag) {
            // The task is cancelled with argument true. Its cancel callback then dismisses the
            // progress dialog.
            mDeleteRecordsTask?.cancelTask(true)
        }
    }

    override
    fun onDialogDismiss(tag: String?, dialog: DialogInterface?) {

    }

    override fun onDialogNegativeClick(tag: String?, dialog: DialogInterface?, which: Int) {

    }


    override fun onDialogPositiveClick(tag: String?, dialog: DialogInterface?, which: Int) {
        if (CONFIRMATION_DIALOG_TAG == tag) {
            // mConfirmed stays true for the rest of this instance, so later calls to
            // confirmBeforeDeleting skip the dialog.
            mConfirmed = true
            performDeleteRecords()
        } else if ("change_sms_app" == tag) {
            DefaultSmsAppHelper.onChangeSmsAppDialogPositiveButtonClick(this, null)
        }
    }

    override fun onDialogNeutralClick(tag: String?, dialog: DialogInterface?, which: Int) {

    }

    /*
     * Saves the activity state
     */
    override fun onSaveInstanceState(outState: Bundle) {
        super.onSaveInstanceState(outState)

        // The key holds null until a valid delete click builds the options.
        outState.putSerializable(DELETE_OPTIONS_BUNDLE_NAME, mDeleteOptions)
    }

    /**
     * Deletes the selected records
     */
    private fun performDeleteRecords() {
        // && binds tighter than ||. With only CallLogs true, the first operand is true and the
        // helper is never called. If Sms, Mms or Rcs is true, the task starts only when
        // checkAndChangeToDefaultApp returns true.
        if (!mDeleteOptions!!.Sms && !mDeleteOptions!!.Mms && !mDeleteOptions!!.Rcs
                || DefaultSmsAppHelper.checkAndChangeToDefaultApp(this, getString(R.string.delete))) {
            mDeleteRecordsTask = DeleteRecordsTask.newInstance(mDeleteOptions)
            // The callbacks above match on this fragment tag.
            addFragmentSafely(mDeleteRecordsTask!!, "delete_records_task")
        }
    }

    /**
     * If delete has not been confirmed, shows a confirmation dialog otherwise performs the delete
     */
    private fun confirmBeforeDeleting() {
        // Once the delete is confirmed, later clicks start the delete at once.
        if (mConfirmed) {
            performDeleteRecords()
        } else {
            showDialogSafely(AlertDialogFragment
                    .newInstance(null,
                            getString(R.string.delete_dialog_description),
                            getString(R.string.button_yes),
                            getString(R.string.button_no)),
                    CONFIRMATION_DIALOG_TAG)
        }
    }
}
