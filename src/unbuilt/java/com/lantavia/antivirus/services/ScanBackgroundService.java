/*
 * Runs an on-demand scan as an Android service and passes engine progress to local broadcasts, a
 * progress notification and cached fields. When the engine's final result list arrives, it becomes
 * stored threats, settings updates and a "finished" notification. A "scanning" start command
 * lazily creates a ScanCallback, the engine reference and a performance trace, then either
 * attaches the callback to a scan already running or starts a new one. ScanCallback.onProgress
 * feeds sendProgressBroadcast, whose cached values bound clients read through LocalBinder;
 * onScanFinished stops the trace, runs handleScanResults and then stopScan. stopScan drops the
 * callback and engine reference, so a later "scanning" command fetches the engine again and resets
 * the start time.
 */
package com.lantavia.antivirus.services;

import android.annotation.SuppressLint;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Binder;
import android.os.Build;
import android.os.Environment;
import android.os.IBinder;
import android.util.Log;

import clock.Clock;

import com.lantavia.antivirus.ActivityHelper;
import com.lantavia.antivirus.AppSettings;
import com.lantavia.antivirus.AppState;
import com.lantavia.antivirus.BDApplication;
import com.lantavia.antivirus.R;
import com.lantavia.antivirus.activities.DashboardActivity;
import com.lantavia.antivirus.ec.EventTracker;
import com.lantavia.antivirus.receivers.DismissNotificationReceiver;
import com.lantavia.scanner.ScanConfig;
import com.lantavia.scanner.ScanEngine;
import com.lantavia.scanner.ScanRescheduler;
import com.google.firebase.perf.FirebasePerformance;
import com.google.firebase.perf.metrics.Trace;

import e0.f_2;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import k1.a_2;

import k9.m_2;

import logging.DebugLog;
import logging.RequestCodes;

import notification.NotificationHelper;

import scan.ScanListener;
import scan.ScanResult;

import threats.ThreatsDatabase;
import threats.ThreatsDatabase.ThreatItem;

import utils.RemoteConfig;
import utils.ScanUtils;

/**
 * Background service meant to offer scan status and results even when GUI is not available.
 *
 */
public class ScanBackgroundService extends Service {

	private final static String TAG = ScanBackgroundService.class.getSimpleName();
	/**
	 * Performance trace spanning one scan: created and started in onStartCommand only when null,
	 * stopped and cleared in onScanFinished, so a repeated "scanning" command during a scan does
	 * not restart the measurement.
	 */
	private Trace scanTrace;

	/**
	 * Listener that analyzes the results after an on-demand scan is completed
	 */
	private class ScanCallback implements ScanListener {

		/**
		 * @param actionType    stands for what action is the scanner doing
		 * @param packageAnalyzed stands for current package that is beeing checked
		 */
		@Override
		public void onProgress(int actionType, String packageAnalyzed, int progress) {
			sendProgressBroadcast(actionType, packageAnalyzed, progress);
		}

		/**
		 * @param resultScan contains results of the scan
		 */
		@Override
		public void onScanFinished(ArrayList<ScanResult> resultScan) {
			if (scanTrace != null) {
				scanTrace.stop();
				scanTrace = null;
			}

			DebugLog.debug("lifecycle", "ResponseScanFinished() called with: resultScan = [" + resultScan + "]");
			// Resets the cached action before results are handled, so clients calling
			// getActionType see 0 instead of the last progress action.
			actionType = 0;
			handleScanResults(resultScan);
			// When infected items exist, handleScanResults has only started an AsyncTask at this
			// point, so its result broadcast is posted after this stop request.
			stopScan();
		}
	}

	/**
	 * Caches the latest progress values in fields, posts them as an "info_progress" intent with
	 * extras action, package and progress, and refreshes the ongoing progress notification under
	 * id 1200.
	 */
	private void sendProgressBroadcast(int actionType, String packageAnalyzed, int progress) {
		DebugLog.debug("lifecycle", "BroadcastInfo() called with: actionType = [" + actionType + "], packageAnalyzed = [" + packageAnalyzed + "], progress = [" + progress + "]");
		// These fields back getProgress, getPackageAnalyzed and getActionType for clients bound
		// through LocalBinder; they keep the raw value, before the clamp applied below.
		this.progress = progress;
		this.packageAnalyzed = packageAnalyzed;
		this.actionType = actionType;

		Intent infoProgress = new Intent("com.lantavia.security.info_progress");
		infoProgress.putExtra("action", actionType);
		infoProgress.putExtra("package", packageAnalyzed);
		infoProgress.putExtra("progress", progress);
		a_2.b(BDApplication.instance.getApplicationContext()).d(infoProgress);

		String notificationText;
		String scanProgressText;

		notificationText = getString(R.string.notification_scan_in_progress);
		// The shown percentage is clamped to at least 1, e.g. a reported 0 or -1 is displayed as
		// 1.
		scanProgressText = getString(R.string.notification_scan_progress, Math.max(progress, 1));

		Intent dashboardIntent = new Intent(ScanBackgroundService.this, DashboardActivity.class);
		dashboardIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
		dashboardIntent.putExtra("source", "scan_in_progress_notif");
		dashboardIntent.putExtra("START_FROM_NOTIFICATION", true);

		// The request code comes from the current time cast to int, so it usually differs between
		// updates; FLAG_CANCEL_CURRENT cancels and replaces any existing intent with the same
		// code.
		PendingIntent contentIntent = PendingIntent.getActivity(ScanBackgroundService.this, (int) System.currentTimeMillis(), dashboardIntent, PendingIntent.FLAG_CANCEL_CURRENT);
		if (contentIntent == null) {
			DebugLog.debug(TAG, "pending intent for progress notification is null");
		}

		// Clamps the local value for the progress bar, whose maximum is 100; the field assigned
		// above keeps the unclamped number.
		progress = Math.max(progress, 1);
		NotificationHelper.showProgress(ScanBackgroundService.this, "SECURITY", 1200, getString(R.string.app_name_long), notificationText, scanProgressText,
				R.drawable.notification_app_logo, 0,
				false, contentIntent, 100, progress, false);
	}

	/**
	 * Posts an "info_result" intent, then either cancels the progress notification (cancelled
	 * scan) or replaces it with a finished notification under id 1201. Its tap intent, dismiss
	 * intent and tracking event all carry a scan_status label: the error code as text on error,
	 * "clean" when the database holds no threats, or a threat category name.
	 */
	private void sendResultBroadcast(boolean isCanceled, boolean isErrorAppeared, int errorcode) {
		// Send broadcast intent
		Intent infoResult = new Intent("com.lantavia.security.info_result");
		infoResult.putExtra("error", isErrorAppeared);
		infoResult.putExtra("errorcode", errorcode);
		infoResult.putExtra("cancel", isCanceled);
		// scanTime stays 0 until handleScanResults computes it, so the error paths that return
		// before that point omit this extra.
		if (scanTime != 0) {
			infoResult.putExtra("scanTime", scanTime);
		}

		a_2.b(BDApplication.instance.getApplicationContext()).d(infoResult);

		if (isCanceled) {
			DebugLog.debug("notification", "canceling notification");
			ActivityHelper.cancelNotification(1200, this);
			// A cancelled scan gets neither a finished notification nor a tracking event.
			return;
		}

		String text = null;

		Intent notificationIntent = new Intent(ScanBackgroundService.this, DashboardActivity.class);
		notificationIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
		notificationIntent.putExtra("source", "scan_finished_notif");
		notificationIntent.putExtra("START_FROM_NOTIFICATION", true);

		if (isErrorAppeared) {
			// The error path records the last scan as unsuccessful and sends a synthetic exception
			// naming the code to the crash reporter.
			settings.setLastScanSuccessful(false);
			notificationIntent.putExtra("error", true);
			notificationIntent.putExtra("errorcode", errorcode);
			text = getString(R.string.notification_scan_finished_error);
			notificationIntent.putExtra("scan_status", String.valueOf(errorcode));
			BDApplication.crashReporter.reportException(new Exception("ScanError: " + errorcode));
		} else {
			notificationIntent.putExtra("error", false);
			// Reloads infectedItems from the database, replacing the list built in
			// handleScanResults; the clean check then reads the static ThreatsDatabase.threatCount
			// rather than this list's size.
			infectedItems = database.getThreats();
			if (ThreatsDatabase.threatCount == 0) {
				notificationIntent.putExtra("clean", true);
				text = getString(R.string.notification_scan_finished_safe);
				notificationIntent.putExtra("scan_status", "clean");
			} else {
				notificationIntent.putExtra("clean", false);
				// Categories are chosen by bit priority: 1 (malware), then 8 (pua), 2 (aggressive
				// adware), 4 (adware). For example, a mask of 6 has bits 2 and 4 set and selects
				// aggressive adware.
				int typeInfectionsPresent = ScanUtils.getInfectionTypes(infectedItems);
				if ((typeInfectionsPresent & 1) != 0) {
					text = getString(R.string.notification_scan_finished_infected, getString(R.string.malware));
					notificationIntent.putExtra("scan_status", "malware");
				} else if ((typeInfectionsPresent & 8) != 0) {
					text = getString(R.string.notification_scan_finished_infected, getString(R.string.pua));
					notificationIntent.putExtra("scan_status", "pua");
				} else if ((typeInfectionsPresent & 2) != 0) {
					text = getString(R.string.notification_scan_finished_infected, getString(R.string.aggresive_adware));
					notificationIntent.putExtra("scan_status", "aggresive_adware");
				} else if ((typeInfectionsPresent & 4) != 0) {
					text = getString(R.string.notification_scan_finished_infected, getString(R.string.adware));
					notificationIntent.putExtra("scan_status", "adware");
				}
			}
		}

		// The fixed request code 0 with FLAG_CANCEL_CURRENT replaces the previous
		// finished-notification intent on each scan.
		PendingIntent contentIntent = PendingIntent.getActivity(ScanBackgroundService.this, 0, notificationIntent, PendingIntent.FLAG_CANCEL_CURRENT);

		// Removes the progress notification before the finished one is shown under its separate
		// id.
		ActivityHelper.cancelNotification(1200, this);
		// scan_status is read back from notificationIntent, so the dismiss intent and the tracking
		// event match what the tap intent carries.
		PendingIntent pendingIntent = DismissNotificationReceiver.createDismissIntent(ScanBackgroundService.this, "malware_scanner", "scan_finished",
				new m_2<>("scan_status", notificationIntent.getStringExtra("scan_status")));
		NotificationHelper.show(ScanBackgroundService.this, "SECURITY", 1201, getString(R.string.app_name_long), text, R.drawable.notification_app_logo, 0, true, false, false, contentIntent, pendingIntent);
		EventTracker.getInstance().trackNotificationShown("malware_scanner", "scan_finished", "shown", "SECURITY",
				new m_2<>("scan_status", notificationIntent.getStringExtra("scan_status")));
	}

	/**
	 * Appends a category header and one line per item to scan.txt in the external storage root:
	 * the file path for type 1 items, the package name otherwise. It does nothing unless
	 * DebugLog.enabled. IO errors are logged rather than thrown, and the finally block closes the
	 * writer on every exit, including the early return at a null entry.
	 */
	private void writeResultsToFile(ArrayList<ThreatItem> resultsToFile, String category) {
		if (!DebugLog.enabled) {
			return;
		}
		FileWriter writer = null;
		try {
			File file = new File(Environment.getExternalStorageDirectory().getAbsolutePath(), "scan.txt");
			writer = new FileWriter(file, true);
			writer.write(category + "\n\n");

			for (ThreatItem scanItem : resultsToFile) {
				// a missing entry ends the dump
				if (scanItem == null) {
					return;
				}
				if (scanItem.type == 1) {
					writer.write(scanItem.filePath);
				} else {
					writer.write(scanItem.packageName);
				}
				writer.write("\n");
			}
			writer.write("\n");
		} catch (IOException e) {
			DebugLog.error(TAG, "IOException: " + Log.getStackTraceString(e));
		} finally {
			if (writer != null) {
				try {
					writer.close();
				} catch (IOException e) {
					DebugLog.error(TAG, "IOException: " + Log.getStackTraceString(e));
				}
			}
		}
	}

	/**
	 * Categories missing from the map start at 0, so the first threat mapped to a category stores
	 * 1; reportStatistics sends the map with the scan event.
	 */
	private void countCategory(String category) {
		String rsCategory = ScanUtils.getCategory(category);
		Integer categoryCount = categoryCounts.get(rsCategory);
		if (categoryCount == null) {
			categoryCount = 0;
		}

		categoryCount = categoryCount + 1;
		categoryCounts.put(rsCategory, categoryCount);
	}

	/**
	 * Null or empty lists report error 0, a null first entry reports error -1, and any entry with
	 * a scan error status reports that status; a -308 entry reports a cancellation. Each of these
	 * returns at once. Otherwise statuses 1, 2, 8 and 4 become counted infected ThreatItems, and
	 * status 0 entries with a target or threat name go to the clean dump list; other statuses are
	 * ignored. Then settings, rate-us state, the database, storage, the result broadcast and
	 * statistics are updated in that order.
	 */
	@SuppressLint("StaticFieldLeak")
	private void handleScanResults(ArrayList<ScanResult> resultList) {
		if (resultList == null || resultList.size() == 0) {
			sendResultBroadcast(false, true, 0);
			return;
		}

		if (resultList.get(0) == null) {
			sendResultBroadcast(false, true, -1);
			return;
		}

		infectedItems = new ArrayList<>();
		ArrayList<ThreatItem> resultsToFile = new ArrayList<ThreatItem>();

		// Counts every entry, including null and skipped ones.
		int totalItemsScanned = resultList.size();
		int totalInfections = 0;

		for (ScanResult result : resultList) {
			if (result == null) {
				continue;
			}

			// The error check precedes the switch, so an error entry returns even after earlier
			// entries were collected as infected, and those items are not stored.
			if (ActivityHelper.isScanError(result.status)) {
				sendResultBroadcast(false, true, result.status);
				return;
			}

			switch (result.status) {
				// A cancellation skips all settings and statistics updates and only refreshes the
				// shared scan state.
				case -308: // scan was canceled
					sendResultBroadcast(true, false, result.status);
					ScanUtils.refreshScanState(this);
					return;

				case 1:
				case 2:
					// record infected item
					ThreatItem newItemMalware = new ThreatItem();
					newItemMalware.threatName = result.threatName;
					totalInfections++;
					// Targets starting with "/" are file paths (type 1), anything else a package
					// name (type 0); e.g. "/sdcard/a.apk" is stored in filePath with type 1.
					if (result.target.startsWith("/")) {
						newItemMalware.type = 1;
						newItemMalware.filePath = result.target;
					} else {
						newItemMalware.type = 0;
						newItemMalware.packageName = result.target;
					}
					newItemMalware.status = result.status;
					infectedItems.add(newItemMalware);
					countCategory(result.threatName);
					break;

				case 8:
				case 4:
					// record infected item
					ThreatItem newItemAd = new ThreatItem();
					newItemAd.threatName = result.threatName;
					totalInfections++;
					if (result.target.startsWith("/")) {
						newItemAd.type = 1;
						newItemAd.filePath = result.target;
					} else {
						newItemAd.type = 0;
						newItemAd.packageName = result.target;
					}
					newItemAd.status = result.status;
					infectedItems.add(newItemAd);
					countCategory(result.threatName);
					break;

				case 0:
					// Entries with neither a target nor a threat name are skipped; this continue
					// moves on to the next list entry.
					if (result.target == null && result.threatName == null) {
						continue;
					}
					ThreatItem newItemClean = new ThreatItem();
					newItemClean.threatName = result.threatName;
					// Clean entries may lack a target, hence the null check; a null target ends up
					// in packageName.
					if (result.target != null && result.target.startsWith("/")) {
						newItemClean.type = 1;
						newItemClean.filePath = result.target;
					} else {
						newItemClean.type = 0;
						newItemClean.packageName = result.target;
					}
					newItemClean.status = result.status;
					resultsToFile.add(newItemClean);
					break;
			}
		}

		settings.setLastScanTime(System.currentTimeMillis());
		settings.setLastScanSuccessful(true);
		// Duration uses Clock against scanStartTime, which is set when onStartCommand obtains the
		// engine; the last-scan timestamp above uses System.currentTimeMillis instead.
		scanTime = Clock.now() - scanStartTime;

		long previousTimestamp = settings.getRateUsTime();
		long timeDelta = Clock.now() - previousTimestamp;

		// Until the prompt has been shown, each successful scan increments the stored count, and
		// only an exact match with the remote "rate_us_count_scan" value stamps the prompt time
		// and counts an appearance. For example, a config value of 3 and a stored count of 2 give
		// 3 and match.
		if (!settings.isRateUsShown()) {
			int scanCount = settings.getScanCount() + 1;
			if (scanCount == RemoteConfig.getInstance().getLong("rate_us_count_scan")) {
				settings.setRateUsTime(Clock.now());
				int appearances = settings.getRateUsCount();
				settings.setRateUsCount(appearances + 1);
			}
			settings.setScanCount(scanCount);
		} else {
			// The interval comes in days from remote config, e.g. 7 becomes 604800000 ms. The
			// reset below needs that much time since a nonzero stamped prompt time and fewer than
			// 3 appearances.
			long showIntervalTime = RemoteConfig.getInstance().getLong("rate_us_delta_time");
			long showIntervalTimeMillis = TimeUnit.DAYS.toMillis(showIntervalTime);

			// reset the rate-us state once the configured interval has passed
			if (timeDelta >= showIntervalTimeMillis && previousTimestamp != 0 && settings.getRateUsCount() < 3) {
				settings.setRateUsShown(false);
				settings.setRateUsDismissTime(0);
				settings.setRateUsTime(0);
				// The count restarts at 1, so this scan already counts toward the next threshold.
				settings.setScanCount(1);
			}
		}

		// In scan mode 3 the database is always refreshed; in other modes only while the engine
		// reference is held and reports running.
		if (ScanConfig.getScanMode() != 3) {
			if (scanner != null && scanner.isRunning()) {
				database.refresh();
			}
		} else {
			database.refresh();
		}

		if (resultsToFile.size() > 0) {
			writeResultsToFile(resultsToFile, "CLEAN");
		}

		if (infectedItems.size() > 0) {
			// store infected items off the main thread
			new AsyncTask<Void, Void, Void>() {
				@Override
				protected Void doInBackground(Void... voids) {
					database.addThreats(infectedItems);
					writeResultsToFile(infectedItems, "INFECTED / ADWARE");
					return null;
				}

				@Override
				protected void onPostExecute(Void aVoid) {
					// The broadcast waits for addThreats, so getThreats and threatCount in
					// sendResultBroadcast already include this scan's items.
					sendResultBroadcast(false, false, 0);
				}
			}.execute();
		} else {
			sendResultBroadcast(false, false, 0);
		}

		// Statistics go out immediately, without waiting for the AsyncTask; scanTime and
		// categoryCounts are already set.
		reportStatistics(totalItemsScanned, totalInfections);
	}

	private void reportStatistics(int totalItemsScanned, int totalInfections) {
		EventTracker.getInstance().trackOnDemandScanRan("on_demand", String.valueOf(scanTime), String.valueOf(totalItemsScanned), String.valueOf(totalInfections), categoryCounts);
	}

	/**
	 * Callback interface
	 */
	private ScanCallback scanCallback = null;

	/**
	 * Reference to the Lantavia scanner engine
	 */
	private ScanEngine scanner = null;

	/**
	 * Reference to the Application Settings
	 */
	private AppState settings = null;

	/**
	 * Reference to the results in case of infected scan
	 */
	private ArrayList<ThreatItem> infectedItems = null;

	/**
	 * Reference to the Lantavia database used
	 */
	private ThreatsDatabase database = null;

	/**
	 * Reference to the scan progress
	 */
	private int progress = -1;

	/**
	 * Reference to the package analized
	 */
	private String packageAnalyzed = null;

	/**
	 * Reference to the action from the last progress update
	 */
	private int actionType = 1;

	/**
	 * Both use Clock time; a scanTime of 0 means no duration has been computed for the current
	 * scan.
	 */
	private long scanStartTime = 0;
	private long scanTime = 0;
	private Map<String, Integer> categoryCounts = new HashMap<>();

	/**
	 * The binder hands out this instance, so in-process clients can poll the progress getters
	 * directly.
	 */
	private final IBinder binder = new LocalBinder();

	public class LocalBinder extends Binder {
		public ScanBackgroundService getService() {
			return ScanBackgroundService.this;
		}
	}

	/**
	 * Get the action used for the current progress update
	 *
	 * @return Returns an integer value which represents what action is used
	 */
	public int getActionType() {
		return this.actionType;
	}

	/**
	 * Get the package beeing analyzed
	 *
	 * @return Returns the name of the package beeing analized
	 */
	public String getPackageAnalyzed() {
		return packageAnalyzed;
	}

	/**
	 * Get the progress of the current scan
	 *
	 * @return Returns the last reported progress value
	 */
	public int getProgress() {
		return this.progress;
	}

	@Override
	public IBinder onBind(Intent i) {
		return binder;
	}

	@Override
	public void onCreate() {
		super.onCreate();

		// Init variables
		settings = AppSettings.getAppState();
		database = ThreatsDatabase.getInstance();
		// getProgress returns -1 until the first progress callback arrives.
		progress = -1;
		packageAnalyzed = null;
		actionType = 0;

		// Post Android 8.0 requirements to run in foreground
		if (android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
			// From API 26 on, the service runs in the foreground with notification id 9999, whose
			// tap opens the app's launch intent.
			f_2.e_2 builder = NotificationHelper.createForegroundBuilder(this, 0);
			Intent contentIntent = getPackageManager().getLaunchIntentForPackage(this.getPackageName());
			contentIntent.putExtra("source", "permanent_foreground_notification");
			PendingIntent notIntent = PendingIntent.getActivity(this, RequestCodes.forKey("permanent_foreground_notification"), contentIntent, PendingIntent.FLAG_UPDATE_CURRENT);
			builder.j(notIntent);

			startForeground(9999, builder.b());
		}
	}

	/**
	 * A null intent or action stops the service, and "stop_scanning" runs stopScan. Any other
	 * action, including "scanning", sets actionType to 1 and returns START_REDELIVER_INTENT, so
	 * the system redelivers the last intent if the process is killed.
	 */
	@Override
	public int onStartCommand(Intent operationIntent, int flag, int startId) {
		if (operationIntent == null) {
			stopSelf();
			actionType = 0;
			return START_NOT_STICKY;
		}

		String action = operationIntent.getAction();
		if (action == null) {
			stopSelf();
			actionType = 0;
			return START_NOT_STICKY;
		}

		if (action.equals("stop_scanning")) {
			stopScan();
			return START_NOT_STICKY;
		}

		// Check what operation to do
		if (action.equals("scanning")) {

			if (scanTrace == null) {
				scanTrace = FirebasePerformance.getInstance().newTrace("scan_trace");
				scanTrace.start();
			}

			if (scanCallback == null) {
				scanCallback = new ScanCallback();
			}

			// The engine is fetched once per session, and only here is the start time reset, so
			// repeated "scanning" commands while the reference is held keep the original start.
			if (scanner == null) {
				BDApplication.instance.initScanner();
				scanner = ScanEngine.getInstance();

				scanStartTime = Clock.now();
				scanTime = 0;
			}

			// Attaches to a scan already in progress instead of starting a second one.
			if (scanner.isRunning()) {
				scanner.attachListener(scanCallback);
			} else {
				scanner.startScan(scanCallback);
			}

			ScanUtils.refreshScanState(this);
			Intent infoProgress = new Intent(this, DashboardActivity.class);
			infoProgress.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
			infoProgress.setAction("CONTINUE_SCAN");
		}

		actionType = 1;

		return START_REDELIVER_INTENT;
	}

	@Override
	public void onTaskRemoved(Intent rootIntent) {
		super.onTaskRemoved(rootIntent);
		// Only engine state 1 is rescheduled when the app's task is removed; the scan is stopped
		// in every case.
		if (scanner != null && scanner.getScanState() == 1) {
			ScanRescheduler.schedule(this);
		}
		stopScan();
	}

	/**
	 * The engine reference is cleared only when a callback exists; both are set together in the
	 * "scanning" branch. stopForeground(true) also removes the foreground notification before the
	 * service stops itself.
	 */
	public void stopScan() {
		DebugLog.debug("lifecycle", "stop scan requested");
		actionType = 0;

		// stop Scan
		if (scanCallback != null) {
			scanner.removeListener(scanCallback);
			scanCallback = null;
			scanner = null;
		}

		if (android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
			stopForeground(true);
		}

		this.stopSelf();
	}
}
