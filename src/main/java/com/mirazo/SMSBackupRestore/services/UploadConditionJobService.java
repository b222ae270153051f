package com.mirazo.SMSBackupRestore.services;

import android.app.job.JobParameters;
import android.app.job.JobService;

import com.mirazo.SMSBackupRestore.utilities.LogHelper;

/**
 * Job scheduled by UploadConditionHelper (job id 7639) with the network and charging constraints of
 * the upload settings. When the system runs it, the conditions are met and the queued uploads are
 * started.
 */
public class UploadConditionJobService extends JobService {

	@Override
	public boolean onStartJob(JobParameters params) {
		LogHelper.logDebug("Upload conditions met, starting queued uploads");

		PendingUploadService.checkConditionsAndStartUpload(this);

		// The uploads run in PendingUploadService, so the job itself is done
		return false;
	}

	@Override
	public boolean onStopJob(JobParameters params) {
		return false;
	}
}
