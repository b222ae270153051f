/*
 * Reads connectivity and battery state to decide whether uploads may run. It also schedules a
 * JobScheduler job under one fixed id for UploadConditionJobService, with network and charging
 * requirements taken from preferences. getWifiNetworkInfo can bind the whole process to the active
 * Wi-Fi network, and clearNetworkBindings undoes that, so a caller that binds should later clear.
 * schedulePendingUploadCheck relies on hasPendingJob, which looks up the same JOB_ID, to avoid
 * queuing a second job.
 */
package com.mirazo.SMSBackupRestore.utilities;

import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.app.job.JobInfo;
import android.app.job.JobScheduler;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.net.Network;
import android.net.NetworkInfo;
import android.os.BatteryManager;
import android.os.Build;
import android.text.TextUtils;

import com.mirazo.SMSBackupRestore.R;
import com.mirazo.SMSBackupRestore.services.UploadConditionJobService;

import java.util.List;
import java.util.Locale;

/**
 * Helper class to check the current network conditions
 */
public class UploadConditionHelper {
	/**
	 * The same id is used to schedule the job and to look it up, so a persisted job under a
	 * previous value would no longer be found.
	 */
	private static final int JOB_ID = 7639;

	/**
	 * The private constructor means only the static methods are used.
	 */
	private UploadConditionHelper() {}

	@TargetApi(23)
	public static void clearNetworkBindings(Context context) {
		if (SdkHelper.hasMarshmallow()) {
			ConnectivityManager cm = (ConnectivityManager) context
					.getSystemService(Context.CONNECTIVITY_SERVICE);
			// Passing null removes any binding made by getWifiNetworkInfo, returning process
			// traffic to the default network.
			cm.bindProcessToNetwork(null);
		}
	}

	/**
	 * Returns null when the service is unavailable or there is no active network.
	 */
	public static NetworkInfo getActiveNetworkInfo(Context context) {
		NetworkInfo networkInfo = null;

		ConnectivityManager connectivityManager = (ConnectivityManager) context
				.getSystemService(Context.CONNECTIVITY_SERVICE);
		if (connectivityManager != null) {
			networkInfo = connectivityManager.getActiveNetworkInfo();
		}

		return networkInfo;
	}

	public static String getCurrentNetworkType(Context context) {
		ConnectivityManager connectivityManager = (ConnectivityManager) context
				.getSystemService(Context.CONNECTIVITY_SERVICE);

		NetworkInfo activeInfo = connectivityManager.getActiveNetworkInfo();
		if (activeInfo != null) {
			String typeName = activeInfo.getTypeName();
			if (!TextUtils.isEmpty(typeName)) {
				// The type name is lowercased, e.g. "wifi" or "mobile"; an empty name or no active
				// network falls back to the localized unknown string.
				return typeName.toLowerCase(Locale.getDefault());
			}
		}

		return context.getString(R.string.unknown);
	}

	/**
	 * Gets a NetworkInfo instance for WiFi, or null if none is found.
	 * On Marshmallow and later only the active network is checked, and the
	 * process is optionally bound to it.
	 */
	public static NetworkInfo getWifiNetworkInfo(Context context, boolean bindProcess) {
		ConnectivityManager connectivityManager = (ConnectivityManager) context
				.getSystemService(Context.CONNECTIVITY_SERVICE);
		if (connectivityManager != null) {
			// On Marshmallow and later, only the active network counts, so Wi-Fi present but not
			// the default network yields null.
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
				Network wifiNetwork = connectivityManager.getActiveNetwork();
				NetworkInfo networkInfo = connectivityManager.getActiveNetworkInfo();
				if ((networkInfo != null)
					&& (networkInfo.getType() == ConnectivityManager.TYPE_WIFI)
					&& (networkInfo.isConnectedOrConnecting())) {
					if ((wifiNetwork != null) && bindProcess) {
						// The binding routes every socket in the process over this network until
						// clearNetworkBindings is called.
						connectivityManager.bindProcessToNetwork(wifiNetwork);
					}
					return networkInfo;
				}
			} else {
				// On older versions, this returns the first Wi-Fi network whatever its connection
				// state, leaving that check to callers.
				Network[] networkList = connectivityManager.getAllNetworks();

				for (Network network : networkList) {
					NetworkInfo networkInfo = connectivityManager
							.getNetworkInfo(network);
					if ((networkInfo != null)
							&& (networkInfo.getType() == ConnectivityManager.TYPE_WIFI)) {
						return networkInfo;
					}
				}
			}
		}

		return null;
	}

	public static boolean isCharging(Context context) {
		// First check a sticky broadcast to see if battery is charging
		IntentFilter filter = new IntentFilter(Intent.ACTION_BATTERY_CHANGED);
		// Registering a null receiver returns the last sticky battery intent without registering
		// anything; no intent means not charging.
		Intent batteryStatus = context.getApplicationContext().registerReceiver(null, filter);
		if (batteryStatus == null) {
			return false;
		}

		// check if charging
		int status = batteryStatus.getIntExtra(BatteryManager.EXTRA_STATUS, -1);
		if (status == BatteryManager.BATTERY_STATUS_CHARGING) {
			return true;
		}
		// Any status other than charging or full, including the -1 default for a missing extra,
		// counts as not charging.
		if (status != BatteryManager.BATTERY_STATUS_FULL) {
			return false;
		}

		// A full battery counts as charging while it is plugged in
		int plugged = batteryStatus.getIntExtra(BatteryManager.EXTRA_PLUGGED, -1);
		// A full battery counts only while plugged into AC, USB or wireless; a missing extra or 0
		// gives false.
		return ((plugged == BatteryManager.BATTERY_PLUGGED_AC)
			|| (plugged == BatteryManager.BATTERY_PLUGGED_USB)
			|| (plugged == BatteryManager.BATTERY_PLUGGED_WIRELESS));
	}

	public static boolean isNetworkConnected(Context context) {
		ConnectivityManager connectivityManager = (ConnectivityManager) context
				.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo activeNetworkInfo = connectivityManager
				.getActiveNetworkInfo();

		// isConnected is false while the network is still connecting.
		return (activeNetworkInfo != null) && activeNetworkInfo.isConnected();
	}

	public static boolean isWiFiConnected(Context context) {
		NetworkInfo networkInfo = getWifiNetworkInfo(context, false);   // don't bind the process to the network here

		// This requires a full connection, while getWifiNetworkInfo also accepts connecting on
		// Marshmallow and later.
		boolean connected = (networkInfo != null) && networkInfo.isConnected();
		// A captive portal is only logged, and the method still reports connected.
		if (connected && (networkInfo.getDetailedState() == 
				NetworkInfo.DetailedState.CAPTIVE_PORTAL_CHECK))  {
			LogHelper.logWarn("Wifi is connected to a Captive Portal");
		}

		return connected;
	}

	public static boolean schedulePendingUploadCheck(Context context) {
		JobScheduler jobScheduler = (JobScheduler) context
				.getSystemService(Context.JOB_SCHEDULER_SERVICE);

		// Only schedule if there isn't already a job
		if (hasPendingJob(jobScheduler)) {
			LogHelper
					.logDebug("There's already a job scheduled. Not scheduling another");
			return false;
		}

		JobInfo.Builder builder = new JobInfo.Builder(JOB_ID, new ComponentName(
				context, UploadConditionJobService.class));
		boolean onlyOnWifi = PreferenceHelper.getBooleanPreference(
				context,
				"upload_wifi_only");
		// Wi-Fi only maps to any unmetered network rather than to Wi-Fi specifically.
		builder.setRequiredNetworkType(onlyOnWifi ? JobInfo.NETWORK_TYPE_UNMETERED
				: JobInfo.NETWORK_TYPE_ANY);
		builder.setRequiresCharging(PreferenceHelper.getBooleanPreference(
				context,
				"upload_charging_only"));
		// Persisted jobs survive a reboot, which the platform allows only for apps holding
		// RECEIVE_BOOT_COMPLETED.
		builder.setPersisted(true);

		LogHelper.logDebug("Scheduling job to be notified when upload conditions are met.");
		JobInfo jobInfo = builder.build();
		int scheduleResult = jobScheduler.schedule(jobInfo);
		// One retry is made before giving up.
		if (scheduleResult != JobScheduler.RESULT_SUCCESS) {
			LogHelper.logWarn("Error trying to schedule job. Trying again");
			scheduleResult = jobScheduler.schedule(jobInfo);
			if (scheduleResult != JobScheduler.RESULT_SUCCESS) {
				LogHelper.logError(context, "Could not schedule job");
				return false;
			}
		}

		return true;
	}

	@SuppressLint("NewApi")
    private static boolean hasPendingJob(JobScheduler jobScheduler) {
		// Nougat added lookup by id; older versions scan the full pending list for JOB_ID.
		if (SdkHelper.hasNougat()) {
			return jobScheduler.getPendingJob(JOB_ID) != null;
		} else {
			List<JobInfo> jobs = jobScheduler.getAllPendingJobs();

			JobInfo ourJob = null;
			for (JobInfo job : jobs) {
				if (job.getId() == JOB_ID) {
					ourJob = job;
					break;
				}
			}
			return ourJob != null;
		}
	}
}
