/*
 * Shows the calls a backup or restore marked as invalid, taken from the serialized
 * BackupRestoreOperationResult in the launching intent. The adapter is built once in onCreate, and
 * the base class's provider-loading and adapter-setup hooks do nothing here.
 */
package com.mirazo.SMSBackupRestore.activities;

import android.content.Intent;
import android.os.Bundle;

import androidx.annotation.Nullable;

import com.mirazo.SMSBackupRestore.R;
import com.mirazo.SMSBackupRestore.adapters.CallsAdapter;
import com.mirazo.SMSBackupRestore.exceptions.CustomException;
import com.mirazo.SMSBackupRestore.models.BackupRestoreOperationResult;
import com.mirazo.SMSBackupRestore.models.CallDetail;

import java.util.List;

public class InvalidCallsActivity extends ProtectedListActivity {
	private CallsAdapter mAdapter;

	@Override
	protected void onCreate(@Nullable final Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.simple_list_activity);
		final Intent intent = getIntent();
	    if (intent != null && intent.hasExtra("BackupRestoreOperationResult")) {
			final BackupRestoreOperationResult result = (BackupRestoreOperationResult)
					intent.getSerializableExtra("BackupRestoreOperationResult");

    	// With no extra or a null result, mAdapter stays null and notifyDataSetChanged does
    	// nothing.
    	if (result != null) {
    		final List<CallDetail> calls = result.getInvalidCalls();
    		
	    	mAdapter = new CallsAdapter(this, calls, false, true, false);
	    	
	    	this.setListAdapter(mAdapter);
    	}
	    }
	}

	@Override
	protected void setupDataInAdapter() {
	}

	@Override
	protected void loadDataFromProvider() throws CustomException {
		
	}

	@Override
	protected String getWaitMessage() {
		return getString(R.string.please_wait);
	}
	
	@Override
	protected void notifyDataSetChanged() {
		if (mAdapter != null) {
			mAdapter.notifyDataSetChanged();
		}
	}
}
