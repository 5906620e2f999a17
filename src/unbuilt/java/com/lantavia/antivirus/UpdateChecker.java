/*
 * Checks for app updates at most every 48 hours and schedules the periodic trigger for those
 * checks. scheduleUpdateChecks first asks TaskScheduler for a daily task and falls back to a
 * repeating AlarmManager broadcast to this receiver when that call returns nonzero. onReceive
 * posts an UpdateDispatchTask to the main thread, and checkForUpdates stores the context,
 * preferences and version code on the instance before starting an UpdateWorker thread.
 */
package com.lantavia.antivirus;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Handler;

import java.util.concurrent.TimeUnit;

import com.bd.android.connect.scheduler.TaskScheduler;

import device.DeviceInfo;

public class UpdateChecker extends BroadcastReceiver{

	private static final String TAG = UpdateChecker.class.getSimpleName();
	
	Context context = null;
	
	int versionCode = 0;
	
	Preferences prefs = null;

	final void checkForUpdates(Context context) {
		if(context == null){
			return;
		}
		
		// The context and prefs are stored before the network check returns, so they are set even
		// when no update runs.
		this.context = context;
		this.prefs = Preferences.getInstance();
		
		if(!DeviceInfo.isNetworkAvailable(context)){
			return;
		}
		
		long currentTime = System.currentTimeMillis();
		long lastUpdateCheck = prefs.getLastUpdateCheckTime();
		
		// The absolute value means a clock set backwards by more than the limit also triggers a
		// check.
		long timeDiff = Math.abs(currentTime - lastUpdateCheck);
		
		// 48 * 3600 * 1000 = 172,800,000 ms, which still fits in an int.
		if(timeDiff > 48*3600*1000){
	        try {
	        	versionCode = this.context.getPackageManager().getPackageInfo(this.context.getPackageName(), 0).versionCode;
	        } catch (PackageManager.NameNotFoundException e) {
	            // Without a version code no worker thread is started.
	            versionCode = 0;
	            return;
	        }
			
			startUpdateThread();
		}
	}
	
	private void startUpdateThread() {
		new Thread(new UpdateWorker(this)).start();
	}
	
	public static void scheduleUpdateChecks(Context ctx) {

		// TimeUnit gives 86,400 seconds for one day and 3,600 seconds for one hour.
		int setupState = TaskScheduler.getInstance(ctx).scheduleTask(0, "com.lantavia.antivirus.action.CHECK_UPDATE", null, TimeUnit.DAYS.toSeconds(1), TimeUnit.HOURS.toSeconds(1), true);

		if (setupState != 0) {
			AlarmManager alarmManager = (AlarmManager) ctx.getSystemService(Context.ALARM_SERVICE);

			Intent i = new Intent(ctx, UpdateChecker.class);
			i.setAction("com.lantavia.antivirus.action.CHECK_UPDATE");
			// Request code 0 with FLAG_UPDATE_CURRENT reuses the same PendingIntent, so a repeat
			// call replaces the alarm instead of adding another.
			PendingIntent pendingIntent = PendingIntent.getBroadcast(ctx, 0, i, PendingIntent.FLAG_UPDATE_CURRENT);

			try {
				// Repeat about once a day; setInexactRepeating lets the
				// system batch the alarm to preserve battery life
				alarmManager.setInexactRepeating(AlarmManager.RTC, System.currentTimeMillis() + 1000, AlarmManager.INTERVAL_DAY,
						pendingIntent);
			} catch (SecurityException e) {
				// ignored
			}
		}

	}

	@Override
	public void onReceive(Context context, Intent intent) {
		// The Handler on the main looper makes the task run on the main thread, after onReceive
		// has returned.
		Handler dispatchHandler = new Handler(context.getMainLooper());
		dispatchHandler.post(new UpdateDispatchTask(this, context));
    }
}
