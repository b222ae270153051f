package com.mirazo.SMSBackupRestore.fragments;

import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.text.TextUtils;

import androidx.annotation.NonNull;

import com.mirazo.SMSBackupRestore.IWizardController;
import com.mirazo.SMSBackupRestore.IWizardStep;
import com.mirazo.SMSBackupRestore.R;
import com.mirazo.SMSBackupRestore.controls.AlertDialogFragment;
import com.mirazo.SMSBackupRestore.controls.DialogFragmentCommon;
import com.mirazo.SMSBackupRestore.utilities.Common;
import com.mirazo.SMSBackupRestore.utilities.LogHelper;
import com.mirazo.SMSBackupRestore.utilities.PermissionManager;

/**
 * Base class for all wizard step fragments. Provides common functionality
 * such as permission handling and access to the wizard controller.
 */
public abstract class WizardStepBaseFragment extends BaseFragment
        implements IWizardStep, DialogFragmentCommon.IAlertDialogClickHandler {

    /**
     * Bundle key for the request code of the last permission result, so the retry and cancel
     * callbacks still get it after the activity is recreated.
     */
    private static final String LAST_PERMISSION_RESULT_REQUEST_CODE_BUNDLE_NAME =
            "last_permission_result_request_code";
    /**
     * Dialog tags route button clicks: this one offers a retry and reports cancel or negative to
     * onPermissionRequestCancelled.
     */
    private static final String RETRY_PERMISSION_DIALOG_TAG = "retry_permission_dialog";
    /**
     * This one opens the app's settings screen; cancelling it calls no hook.
     */
    private static final String SETTINGS_DIALOG_TAG = "settings_dialog";
    private int mLastPermissionResultRequestCode;
    private PermissionManager mPermissionManager;
    private IWizardController mWizardController;

    @Override
    public void onAttach(@NonNull Context context) {
        super.onAttach(context);
        // The controller is taken from the host activity, which must implement IWizardController
        // or attaching throws.
        initializeWizardController(context);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // restore the previous state, if any
        mPermissionManager = new PermissionManager(this);
        // The manager is created before restoring so any pending request state saved in
        // onSaveInstanceState is put back into a live instance.
        if (savedInstanceState != null) {
            mPermissionManager.restoreState(savedInstanceState);
            mLastPermissionResultRequestCode = savedInstanceState.getInt(
                    LAST_PERMISSION_RESULT_REQUEST_CODE_BUNDLE_NAME);
        }
    }

    @Override
    public void onDialogCancel(String tag, DialogInterface dialog) {
        // Cancelling the settings dialog is ignored; only the retry dialog reports a cancelled
        // request.
        if (RETRY_PERMISSION_DIALOG_TAG.equals(tag)) {
            onPermissionRequestCancelled(mLastPermissionResultRequestCode);
        }
    }

    @Override
    public void onDialogDismiss(String tag, DialogInterface dialog) {
        // no-op
    }

    @Override
    public void onDialogNegativeClick(String tag, DialogInterface dialog, int which) {
        if (RETRY_PERMISSION_DIALOG_TAG.equals(tag)) {
            onPermissionRequestCancelled(mLastPermissionResultRequestCode);
        }
    }

    @Override
    public void onDialogNeutralClick(String tag, DialogInterface dialog, int which) {
        // no-op
    }

    @Override
    public void onDialogPositiveClick(String tag, DialogInterface dialog, int which) {
        if (RETRY_PERMISSION_DIALOG_TAG.equals(tag)) {
            // user wants to retry permission request
            onRetryPermissionRequest(mLastPermissionResultRequestCode, getPermissionManager());
        } else if (SETTINGS_DIALOG_TAG.equals(tag)) {

            // user wants to go to our application's settings screen
            startActivity(Common.createSettingsIntent(getActivity()));
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions,
                                           @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);

        // Guards a result that arrives before onCreate has created the manager; such results are
        // dropped, not replayed.
        if (mPermissionManager == null) {
            LogHelper.logWarn("Permission request result received but permission manager not " +
                    "initialized.");
            return;
        }

        // Recorded before the dialog is shown, because the dialog callbacks read this field rather
        // than the request code.
        mLastPermissionResultRequestCode = requestCode;
        PermissionManager.PermissionRequestResult result =
                mPermissionManager.parsePermissionResult(permissions, grantResults, requestCode);

        // A null result from parsePermissionResult is ignored and no dialog is shown.
        if (result != null) {
            if (result.wereAllPermissionsGranted()) {
                onPermissionGranted(requestCode);
            } else {
                String displayMessage = result.getRequestDenialRationale();

                String positiveText;
                String positiveButtonTag;

                // With no rationale a retry would not help, so the user is sent to the settings
                // screen instead.
                if (TextUtils.isEmpty(displayMessage)) {
                    // no rationale available, direct to our Settings screen
                    displayMessage = getString(R.string.permission_required_operation,
                            getString(R.string.app_name));
                    positiveText = getString(R.string.settings);
                    positiveButtonTag = SETTINGS_DIALOG_TAG;
                } else {
                    // show rationale and offer to retry
                    positiveText = getString(R.string.retry);
                    positiveButtonTag = RETRY_PERMISSION_DIALOG_TAG;
                }

                String negativeText = getString(R.string.button_cancel);
                // The tag picks which branch of onDialogPositiveClick runs when the user accepts.
                showDialogSafely(
                        AlertDialogFragment.newInstance(
                                null, displayMessage, positiveText, negativeText),
                        positiveButtonTag);
            }
        }
    }

    @Override
    public void onSaveInstanceState(@NonNull Bundle outState) {
        super.onSaveInstanceState(outState);

        // save the previous request code so that if the activity is recreated while we are
        // showing a retry dialog and the user selects "Retry", we can use this value.
        outState.putInt(
                LAST_PERMISSION_RESULT_REQUEST_CODE_BUNDLE_NAME, mLastPermissionResultRequestCode);

        // Manager state is written only while a request is outstanding; the request code above is
        // always written. This relies on onCreate having created the manager.
        if (mPermissionManager.isAwaitingPermissionResult()) {
            mPermissionManager.saveState(outState);
        }
    }

    @Override
    public void onViewStateRestored(Bundle savedInstanceState) {
        super.onViewStateRestored(savedInstanceState);
        // Runs on every view state restore, including first creation when there is no saved state,
        // so subclasses must allow repeated calls.
        initializeStep();
    }

    /**
     * Gets the permission manager to use for step permission requests.
     *
     * @return Permission Manager instance.
     */
    protected PermissionManager getPermissionManager() {
        // Created lazily so subclasses get a manager even if this is called before onCreate.
        if (mPermissionManager == null) {
            mPermissionManager = new PermissionManager(this);
        }

        return mPermissionManager;
    }

    /**
     * Gets the wizard controller.
     *
     * @return Wizard controller interface.
     */
    protected IWizardController getWizardController() {
        return mWizardController;
    }

    /**
     * Get wizard data.
     *
     * @param name Name of the data item.
     * @return Object that represents the data item. Depending on the data item, it may or may not
     * be null.
     */
    protected Object getWizardData(String name) {
        // Returns null while no controller is attached, as well as for items the controller does
        // not hold.
        return mWizardController != null ? mWizardController.getWizardData(name) : null;
    }

    /**
     * Called after the step's view state has been restored.
     */
    protected abstract void initializeStep();

    /**
     * Called when a permission is granted.
     *
     * @param requestCode Unique code that identifies the request.
     */
    protected abstract void onPermissionGranted(int requestCode);

    /**
     * Called when a request to retry a failed permission request should be made.
     *
     * @param requestCode       Unique code that identifies the request.
     * @param permissionManager Instance of a permission manager that can be used to retry the
     *                          request.
     */
    protected abstract void onRetryPermissionRequest(
            int requestCode, PermissionManager permissionManager);

    /**
     * Called when a retry permission dialog is cancelled.
     *
     * @param requestCode Unique code that identifies the request.
     */
    protected void onPermissionRequestCancelled(int requestCode) {
        // no-op
    }

    /**
     * Sets the state of the "Next" button.
     *
     * @param enabled Whether the next button should be enabled or not.
     */
    protected void setNextState(boolean enabled) {
        // Ignored while no controller is attached.
        if (mWizardController != null) {
            mWizardController.setNextState(enabled);
        }
    }

    /**
     * Initializes the wizard controller if it has not been already initialized. Once attached,
     * there is no way that the controller can change so this only needs to be done once.
     *
     * @param activity Activity to which the fragment is currently attached.
     */
    private void initializeWizardController(Context activity) {
        // Only the first attach sets the controller; later attaches keep it and skip the interface
        // check.
        if (mWizardController == null) {
            if (activity instanceof IWizardController) {
                mWizardController = (IWizardController) activity;
            } else {
                throw new RuntimeException(activity + " must implement IWizardController");
            }
        }
    }
}
