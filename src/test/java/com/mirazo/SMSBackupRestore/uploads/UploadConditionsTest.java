/*
 * Robolectric tests of when a queued upload starts by itself. Each test begins on a mobile network
 * with the battery discharging, one Dropbox file queued with a skipped status, and no scheduled
 * jobs. It then sets a condition or queues a settings failure and asks PendingUploadService to
 * check conditions. No service may start yet, and for Wi-Fi and charging a job with id 7639 must
 * wait instead. Changing the network or charging state, or retrying the files that failed on
 * settings, must then start PendingUploadService.
 */
package com.mirazo.SMSBackupRestore.uploads;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.NotificationManager;
import android.app.job.JobInfo;
import android.app.job.JobScheduler;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.BatteryManager;

import com.mirazo.SMSBackupRestore.models.BackupFile;
import com.mirazo.SMSBackupRestore.models.UploadBackupTaskResult;
import com.mirazo.SMSBackupRestore.services.BackupRestoreService;
import com.mirazo.SMSBackupRestore.services.PendingUploadService;
import com.mirazo.SMSBackupRestore.services.UploadConditionJobService;
import com.mirazo.SMSBackupRestore.utilities.PreferenceHelper;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowNetworkInfo;

/**
 * When a queued upload may start by itself: Wi-Fi only, charging only, and files that failed on
 * their service's settings. Until then a job waits for the conditions; when it runs, the upload starts.
 */
@RunWith(RobolectricTestRunner.class)
public class UploadConditionsTest {

	private Application mApp;

	@Before
	public void setUp() {
		mApp = RuntimeEnvironment.getApplication();
		// An upload or backup an earlier test started may still be finishing on its own thread
		UploadQueueTest.waitFor(() -> !PendingUploadService.isUploadInProgress()
				&& !BackupRestoreService.isOperationInProgress());
		// Mobile data and a discharging battery are the baseline, so the Wi-Fi-only and
		// charging-only settings each have a reason to hold the upload back.
		setNetwork(ConnectivityManager.TYPE_MOBILE);
		setCharging(false);
		// No file is written at this path by the test, so the upload that finally runs finds it
		// gone.
		PendingUploadService.addToQueue(mApp, new BackupFile("/sdcard/backups/", "sms-1.xml"),
				"/sdcard/backups/sms-1.xml", "Dropbox", UploadBackupTaskResult.STATUS_SKIPPED, null, false);
		// Jobs are cancelled after queueing, so a pending job seen later comes from the test's own
		// condition check.
		mApp.getSystemService(JobScheduler.class).cancelAll();
	}

	@Test
	public void wifiOnlyUploadWaitsForWifiThenTheJobStartsIt() {
		PreferenceHelper.setBooleanPreference(mApp, "upload_wifi_only", true);
		PendingUploadService.checkConditionsAndStartUpload(mApp);
		assertNull(shadowOf(mApp).getNextStartedService());
		// The same job id is looked up in the charging test, and there its charging requirement is
		// checked.
		JobInfo job = mApp.getSystemService(JobScheduler.class).getPendingJob(7639);
		// An unmetered network requirement is how the job waits for Wi-Fi while mobile data is
		// active.
		assertEquals(JobInfo.NETWORK_TYPE_UNMETERED, job.getNetworkType());

		setNetwork(ConnectivityManager.TYPE_WIFI);
		// The job service is run directly with null parameters once Wi-Fi is active, standing in
		// for the scheduler; it must start the upload service, which assertStartedUpload pops.
		Robolectric.buildService(UploadConditionJobService.class).create().get().onStartJob(null);
		// The upload runs; the file has gone from the phone meanwhile, so it leaves the queue
		Robolectric.buildService(PendingUploadService.class, assertStartedUpload()).create().startCommand(0, 1);
		// Polls until the queue is empty and a notification with id 4 has been posted.
		UploadQueueTest.waitFor(() -> !PendingUploadService.hasFilesQueued(mApp)
				&& shadowOf(mApp.getSystemService(NotificationManager.class)).getNotification(4) != null);
	}

	@Test
	public void chargingOnlyUploadWaitsForCharging() {
		PreferenceHelper.setBooleanPreference(mApp, "upload_charging_only", true);
		PendingUploadService.checkConditionsAndStartUpload(mApp);
		assertNull(shadowOf(mApp).getNextStartedService());
		assertTrue(mApp.getSystemService(JobScheduler.class).getPendingJob(7639).isRequireCharging());

		setCharging(true);
		// With charging now reported, the same check starts the upload directly, with no job run.
		PendingUploadService.checkConditionsAndStartUpload(mApp);
		assertStartedUpload();
	}

	@Test
	public void fileThatFailedOnItsSettingsWaitsUntilTheyAreFixed() {
		// The same file is queued again, now with a need-auth status and a message.
		PendingUploadService.addToQueue(mApp, new BackupFile("/sdcard/backups/", "sms-1.xml"),
				"/sdcard/backups/sms-1.xml", "Dropbox", UploadBackupTaskResult.STATUS_NEED_AUTH, "sign in", false);
		PendingUploadService.checkConditionsAndStartUpload(mApp);
		assertNull(shadowOf(mApp).getNextStartedService());

		// Retrying the settings failures for Dropbox is what releases the file, not a fresh
		// condition check.
		PendingUploadService.retryQueuedFilesWithSettingsFailure(mApp, "Dropbox");
		assertStartedUpload();
	}

	/**
	 * Pops the next started-service intent, fails unless it targets PendingUploadService, and
	 * returns it so a caller can deliver it to a built service.
	 */
	private Intent assertStartedUpload() {
		Intent intent = shadowOf(mApp).getNextStartedService();
		assertNotNull(intent);
		assertEquals(PendingUploadService.class.getName(), intent.getComponent().getClassName());
		return intent;
	}

	private void setNetwork(int type) {
		// Makes a connected network of the given type the active one.
		shadowOf(mApp.getSystemService(ConnectivityManager.class)).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(
				NetworkInfo.DetailedState.CONNECTED, type, 0, true, NetworkInfo.State.CONNECTED));
	}

	private void setCharging(boolean charging) {
		// Sent sticky, so code that reads the battery status later still sees the last value.
		mApp.sendStickyBroadcast(new Intent(Intent.ACTION_BATTERY_CHANGED).putExtra(BatteryManager.EXTRA_STATUS,
				charging ? BatteryManager.BATTERY_STATUS_CHARGING : BatteryManager.BATTERY_STATUS_DISCHARGING));
	}
}
