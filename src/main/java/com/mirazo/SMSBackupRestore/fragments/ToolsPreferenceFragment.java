/*
 * Builds the tools preference screen from R.xml.tools and makes its delete-messages-or-calls entry
 * open DeleteRecordsActivity.
 */
package com.mirazo.SMSBackupRestore.fragments;

import android.content.Intent;
import android.os.Bundle;

import androidx.preference.Preference;

import com.mirazo.SMSBackupRestore.R;
import com.mirazo.SMSBackupRestore.activities.DeleteRecordsActivity;

public class ToolsPreferenceFragment extends BasePreferenceFragment {

  private static final String DELETE_RECORDS_PREFERENCE_KEY = "delete_messages_or_calls";

  @Override
  public void onCreatePreferences(Bundle savedInstanceState, String rootKey) {
    addPreferencesFromResource(R.xml.tools);

    // Set intent for "delete messages or calls"
    Preference deleteRecordsPreference = this.findPreference(DELETE_RECORDS_PREFERENCE_KEY);
    // If the resource has no preference with that key, the step is skipped and the screen shows no
    // link.
    if (deleteRecordsPreference != null) {
      deleteRecordsPreference.setIntent(new Intent(this.getContext(), DeleteRecordsActivity.class));
    }
  }
}
