/*
 * A wizard step where the user picks what a scheduled backup covers: call logs, messages, media,
 * and either all conversations or only selected ones. initializeStep loads the shared
 * ScheduleBackupWizardData into the switches and radio buttons. storeSelection writes them back,
 * both before moving on and when instance state is saved. Turning on the calls or messages switch
 * checks its backup permission; if the permission is missing, the switch is turned back off until
 * onPermissionGranted turns it on again. Whether Next is allowed depends on at least one of calls
 * or messages being on, and the advanced options link is shown only while messages is on.
 */
package com.mirazo.SMSBackupRestore.fragments;

import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CompoundButton;
import android.widget.RadioButton;
import android.widget.TextView;

import androidx.annotation.Nullable;
import androidx.fragment.app.FragmentActivity;

import com.google.android.material.switchmaterial.SwitchMaterial;
import com.mirazo.SMSBackupRestore.R;
import com.mirazo.SMSBackupRestore.activities.ConversationListActivity;
import com.mirazo.SMSBackupRestore.models.ConversationProcessor;
import com.mirazo.SMSBackupRestore.models.ScheduleBackupWizardData;
import com.mirazo.SMSBackupRestore.utilities.LogHelper;
import com.mirazo.SMSBackupRestore.utilities.PermissionManager;
import com.mirazo.SMSBackupRestore.utilities.PreferenceHelper;
import com.mirazo.SMSBackupRestore.utilities.backup.BackupProcessor;

public class ScheduleBackupWizardWhatFragment extends WizardStepBaseFragment {
	/**
	 * Bundle key for whether the advanced options panel was expanded; it is read back in onCreate.
	 */
	private static final String ADVANCED_OPTIONS_VISIBLE_BUNDLE_NAME = "advanced_options_visible";

	/**
	 * Ensures the wizard data is fetched only once, so later calls to initializeStep reuse the
	 * same object and only refresh the controls.
	 */
	private boolean mInitialized = false;
	/**
	 * onSaveInstanceState can run before the view exists, and storing the selection then would
	 * read switches that are still null.
	 */
	private boolean mViewCreated = false;
	private boolean mAdvancedOptionsVisible = false;

	private TextView mErrorTextView;
	private SwitchMaterial mCallLogsSwitch;
	private SwitchMaterial mMessagesSwitch;
	private SwitchMaterial mMediaSwitch;
	private TextView mMessagesTextView;
	private TextView mPhoneCallsTextView;
	private TextView mAdvancedOptionsTextView;
	private ViewGroup mAdvancedOptionsLayout;
	private RadioButton mAllConversationsRadioButton;
	private RadioButton mSelectedConversationsRadioButton;
	private TextView mSelectedConversationsTextView;
	private TextView mChangeSelectedConversationsTextView;
	private ScheduleBackupWizardData mWizardData;

	/**
	 * Request codes that let onPermissionGranted and onRetryPermissionRequest tell apart which
	 * permission a result belongs to.
	 */
	private final static int PERMISSION_REQUEST_BACKUP_CALLS = 13;
	private final static int PERMISSION_REQUEST_BACKUP_MESSAGES = 29;
	private final static int PERMISSION_REQUEST_READ_CONTACTS = 30;

	@Override
	public boolean onBeforeNextStep() {
		// Copies the controls into the wizard data before leaving the step; returning true means
		// this step never blocks moving forward.
		storeSelection();
		return true;
	}

	@Override
	public boolean onBeforePreviousStep() {
		return true;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		if (savedInstanceState != null) {
			// Only the flag is restored here; the panel itself is shown again by the switch
			// listener when the messages switch turns on with this flag set.
			mAdvancedOptionsVisible = savedInstanceState.getBoolean(ADVANCED_OPTIONS_VISIBLE_BUNDLE_NAME);
		}
	}

	@Override
	@Nullable
	public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container,
			@Nullable Bundle savedInstanceState) {
		final View view = inflater.inflate(R.layout.schedule_backup_wizard_what_fragment, container, false);
		mCallLogsSwitch = view.findViewById(R.id.schedule_backup_what_phone_switch);
		mMessagesSwitch = view.findViewById(R.id.schedule_backup_what_messages_switch);
		mMediaSwitch = view.findViewById(R.id.schedule_backup_what_media_switch);
		mErrorTextView = view.findViewById(R.id.schedule_backup_what_error_textView);
		mMessagesTextView = view.findViewById(R.id.schedule_backup_what_messages_textView);
		mPhoneCallsTextView = view.findViewById(R.id.schedule_backup_what_phone_textView);
		// Only the calls and messages switches share this listener, so toggling media affects
		// neither permissions nor the Next state.
		mCallLogsSwitch.setOnCheckedChangeListener(mSwitchCheckedChangeListener);
		mMessagesSwitch.setOnCheckedChangeListener(mSwitchCheckedChangeListener);
		mAdvancedOptionsTextView = view.findViewById(R.id.schedule_backup_what_advanced_textView);
		mAdvancedOptionsLayout = view.findViewById(R.id.schedule_backup_what_options_layout);
		mAllConversationsRadioButton = view.findViewById(R.id.schedule_backup_what_conversations_all_radioButton);
		mSelectedConversationsRadioButton = view.findViewById(R.id.schedule_backup_what_conversations_selected_radioButton);
		mSelectedConversationsTextView = view.findViewById(R.id.schedule_backup_what_conversations_selected_textView);
		mChangeSelectedConversationsTextView = view.findViewById(R.id.schedule_backup_what_conversations_change_selected_textView);

		mAdvancedOptionsTextView.setOnClickListener(clickedView -> toggleAdvancedOptions());

		// Reading contacts requires permission before the list opens; if it is missing, the
		// request uses PERMISSION_REQUEST_READ_CONTACTS, and a grant opens the screen through
		// onPermissionGranted.
		mChangeSelectedConversationsTextView.setOnClickListener(clickedView -> {
			if (PermissionManager.checkPermissionsForReadingContacts(getActivity())) {
				openConversationSelectionScreen();
			} else {
				getPermissionManager().requestReadContactsPermissions(PERMISSION_REQUEST_READ_CONTACTS);
          }
		});

		mSelectedConversationsRadioButton.setOnCheckedChangeListener(
		(button, isChecked) -> {
			// INVISIBLE rather than GONE keeps the row's space reserved while all conversations is
			// chosen.
			mSelectedConversationsTextView.setVisibility(isChecked ? View.VISIBLE : View.INVISIBLE);
			mChangeSelectedConversationsTextView.setVisibility(isChecked ? View.VISIBLE : View.INVISIBLE);
		});

		mViewCreated = true;
		return view;
	}

	@Override
	public void onResume() {
		super.onResume();
		// Runs on every resume, so returning from the conversation list shows the updated count.
		updateConversationsCount();
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);

		if (mViewCreated) {
			storeSelection();
			outState.putBoolean(ADVANCED_OPTIONS_VISIBLE_BUNDLE_NAME, mAdvancedOptionsVisible);
		}
	}

	@Override
	protected void initializeStep() {
		if (!mInitialized) {
			mInitialized = true;
			// The object stored under this key must be a ScheduleBackupWizardData or the cast
			// throws.
			mWizardData = (ScheduleBackupWizardData) getWizardData("schedule_backup_wizard_data");
		}

		final FragmentActivity lifecycleActivity = getActivity();

		// Without permission, the switch is forced off whatever the stored choice was, and its
		// pending-count text is cleared. setChecked fires the shared listener whenever the state
		// changes.
		if (PermissionManager.checkPermissionsForBackup(lifecycleActivity, false, "calls")) {
			updateCheckboxWithPendingRecords("calls");
			mCallLogsSwitch.setChecked(mWizardData.CallsEnabled);
		} else {
			mCallLogsSwitch.setChecked(false);
			mPhoneCallsTextView.setText("");
		}
		if (PermissionManager.checkPermissionsForBackup(lifecycleActivity, false, "sms")) {
			updateCheckboxWithPendingRecords("sms");
			mMessagesSwitch.setChecked(mWizardData.MessagesEnabled);
		} else {
			mMessagesSwitch.setChecked(false);
			mMessagesTextView.setText("");
		}
		// Only hides the link; it is shown again by the listener when the messages switch turns
		// on.
		if (!mMessagesSwitch.isChecked()) {
			mAdvancedOptionsTextView.setVisibility(View.GONE);
		}
		mMediaSwitch.setChecked(mWizardData.MediaEnabled);
		if (mWizardData.SelectedConversationsOnly) {
			mSelectedConversationsRadioButton.setChecked(true);
		} else {
			mAllConversationsRadioButton.setChecked(true);
		}

		// Taken from the switches rather than the wizard data, because the permission checks above
		// may have forced a switch off.
		final boolean isNextStepAllowed = mCallLogsSwitch.isChecked() || mMessagesSwitch.isChecked();

		setNextState(isNextStepAllowed);

		if (isNextStepAllowed) {
			mErrorTextView.setVisibility(View.GONE);
		} else {
			mErrorTextView.setText(getString(R.string.nothing_selected_to_backup));
			mErrorTextView.setVisibility(View.VISIBLE);
		}
	}

	@Override
	protected void onPermissionGranted(int requestCode) {
		// After a grant, the pending count is refreshed and the switch is turned on; the listener
		// then finds the permission present and enables Next.
		if (requestCode == PERMISSION_REQUEST_BACKUP_CALLS) {
			updateCheckboxWithPendingRecords("calls");
			mCallLogsSwitch.setChecked(true);
		} else if (requestCode == PERMISSION_REQUEST_BACKUP_MESSAGES) {
			updateCheckboxWithPendingRecords("sms");
			mMessagesSwitch.setChecked(true);
		} else if (requestCode == PERMISSION_REQUEST_READ_CONTACTS) {
			openConversationSelectionScreen();
		}
	}

	@Override
	protected void onRetryPermissionRequest(int requestCode, PermissionManager permissionManager) {
		// Repeats the same request that the code originally stood for.
		if (requestCode == PERMISSION_REQUEST_BACKUP_CALLS) {
			permissionManager.requestBackupPermissions("calls", requestCode);
		} else if (requestCode == PERMISSION_REQUEST_BACKUP_MESSAGES) {
			permissionManager.requestBackupPermissions("sms", requestCode);
		} else if (requestCode == PERMISSION_REQUEST_READ_CONTACTS) {
			permissionManager.requestReadContactsPermissions(requestCode);
		}
	}

	private void openConversationSelectionScreen() {
		try {
			final Intent intent = new Intent(getContext(), ConversationListActivity.class);

			startActivity(intent);
		} catch (final Exception e) {
			// A failed launch is logged rather than rethrown, so the wizard stays open.
			LogHelper.logError(getContext(), "Could not start Conversation View", e); //$NON-NLS-1$
		}
	}

	private void storeSelection() {
		mWizardData.CallsEnabled = mCallLogsSwitch.isChecked();
		mWizardData.MessagesEnabled = mMessagesSwitch.isChecked();
		mWizardData.MediaEnabled = mMediaSwitch.isChecked();
		// "All conversations" is stored implicitly as false here.
		mWizardData.SelectedConversationsOnly = mSelectedConversationsRadioButton.isChecked();
	}

	private void toggleAdvancedOptions() {
		if (mAdvancedOptionsVisible) {
			mAdvancedOptionsLayout.setVisibility(View.GONE);
			mAdvancedOptionsTextView.setText(R.string.advanced_options);
		} else {
			mAdvancedOptionsLayout.setVisibility(View.VISIBLE);
			mAdvancedOptionsTextView.setText(R.string.hide_advanced_options);
		}
		// The flag is flipped after the UI change and is saved in the bundle so the expanded state
		// survives recreation.
		mAdvancedOptionsVisible = !mAdvancedOptionsVisible;
	}

	private void updateCheckboxWithPendingRecords(String dataType) {
		final FragmentActivity lifecycleActivity = getActivity();
		// The last backup date from preferences is passed along with the data type to
		// BackupProcessor, which returns the count shown to the user.
		final long lastBackupDate = PreferenceHelper.getLongPreference(lifecycleActivity,
				"last_backup_date");
		final int recordsPendingBackup = BackupProcessor.getRecordsPendingBackup(lifecycleActivity, dataType,
				lastBackupDate);

		// Any type other than "calls" updates the messages text. For example, 3 pending calls
		// gives the plural calls string with 3, and 0 clears the text.
		if ("calls".equals(dataType)) {
			if (recordsPendingBackup > 0) {
				mPhoneCallsTextView.setText(getResources().getQuantityString(R.plurals.number_of_calls_unprotected,
						recordsPendingBackup, recordsPendingBackup));
			} else {
				mPhoneCallsTextView.setText("");
			}
		} else {
			if (recordsPendingBackup > 0) {
				mMessagesTextView.setText(getResources().getQuantityString(R.plurals.number_of_messages_unprotected,
						recordsPendingBackup, recordsPendingBackup));
			} else {
				mMessagesTextView.setText("");
			}
		}
	}

	private void updateConversationsCount() {
		final int count = ConversationProcessor.getSelectedConversationsCount(getContext());

		mSelectedConversationsTextView.setText(getResources().getQuantityString(R.plurals.number_of_conversations_selected,
				count, count));
	}

	private final CompoundButton.OnCheckedChangeListener mSwitchCheckedChangeListener = new CompoundButton.OnCheckedChangeListener() {
		@Override
		public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
			// Unchecking shows the error and blocks Next only when both switches are off. Losing
			// messages also hides the advanced link and panel.
			if (!isChecked) {
				if (!mCallLogsSwitch.isChecked() && !mMessagesSwitch.isChecked()) {
					mErrorTextView.setText(getString(R.string.nothing_selected_to_backup));
					mErrorTextView.setVisibility(View.VISIBLE);
					setNextState(false);
				}
				if (!mMessagesSwitch.isChecked()) {
					mAdvancedOptionsLayout.setVisibility(View.GONE);
					mAdvancedOptionsTextView.setVisibility(View.GONE);
				}
			} else {
				final FragmentActivity lifecycleActivity = getActivity();
				boolean requestCallsPermission = false;
				boolean requestMessagesPermission = false;

				// Both switches are checked, not only the one that changed, so turning one on also
				// re-evaluates the other's permission.
				if (mCallLogsSwitch.isChecked()) {
					requestCallsPermission = !PermissionManager.checkPermissionsForBackup(lifecycleActivity, false,
							"calls");
				}

				if (mMessagesSwitch.isChecked()) {
					requestMessagesPermission = !PermissionManager.checkPermissionsForBackup(lifecycleActivity, false,
							"sms");
					mAdvancedOptionsTextView.setVisibility(View.VISIBLE);
					// Restores the panel to its last expanded state, which can come from the saved
					// bundle.
					if (mAdvancedOptionsVisible) {
						mAdvancedOptionsTextView.setText(R.string.hide_advanced_options);
						mAdvancedOptionsLayout.setVisibility(View.VISIBLE);
					} else {
						mAdvancedOptionsTextView.setText(R.string.advanced_options);
					}
				}

				final PermissionManager permissionManager = getPermissionManager();

				// No new request is made while a previous one is still awaiting its result.
				if (!permissionManager.isAwaitingPermissionResult()) {
					if (requestCallsPermission) {
						permissionManager.requestBackupPermissions("calls",
								PERMISSION_REQUEST_BACKUP_CALLS);
						// Turning the switch back off re-enters this listener with isChecked
						// false, which can show the error and block Next until the grant arrives.
						mCallLogsSwitch.setChecked(false);
					}

					if (requestMessagesPermission) {
						permissionManager.requestBackupPermissions("sms",
								PERMISSION_REQUEST_BACKUP_MESSAGES);
						mMessagesSwitch.setChecked(false);
					}
				}

				// Next is enabled only when neither switch still needs a permission.
				if (!requestCallsPermission && !requestMessagesPermission) {
					mErrorTextView.setVisibility(View.GONE);
					setNextState(true);
				}
			}
		}
	};
}
