/*
 * Schedules and serves a recurring remote-configuration fetch. scheduleFetchJob registers a
 * periodic task under the FETCH_REMOTE_CONFIG action, and onReceive answers that action by calling
 * RemoteConfigManager.fetchConfig, so the action string must match in both places.
 */
package com.lantavia.antivirus.abtest;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.bd.android.shared.BDUtils;
import com.bd.android.shared.scheduler.BDTaskScheduler;

import java.util.concurrent.TimeUnit;

import remoteconfig.RemoteConfigManager;

public class RemoteConfigUpdater extends BroadcastReceiver {


	public static void scheduleFetchJob(Context context) {
		BDUtils.logDebugDebug("RemoteConfig", "scheduling FETCH job");


		BDTaskScheduler instance = BDTaskScheduler.getInstance(context);
		// Both durations are passed in seconds: 24 hours is 86400 and 12 hours is 43200.
		instance.schedulePeriodicTask(
				1,
				"com.lantavia.antivirus.action.FETCH_REMOTE_CONFIG",
				"fetch",
				TimeUnit.HOURS.toSeconds(24),
				TimeUnit.HOURS.toSeconds(12),
				true,
				false
		);




	}

	@Override
	public void onReceive(Context context, Intent intent) {
		if (intent == null || context == null || intent.getAction() == null) {
			return;
		}
		// Any action other than the fetch action falls through the switch and does nothing.
		switch (intent.getAction()) {
			case "com.lantavia.antivirus.action.FETCH_REMOTE_CONFIG":
				BDUtils.logDebugDebug("RemoteConfig", "running FETCH job");
				RemoteConfigManager.fetchConfig(context.getApplicationContext());
				break;

		}
	}
}
