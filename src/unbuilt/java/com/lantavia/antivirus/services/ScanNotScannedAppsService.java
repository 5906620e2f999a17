/*
 * Runs a background scan as a foreground service, chosen by the "on_install" and "on_mount"
 * extras, and stops itself once the engine reports. onStartCommand reads the extras and settings
 * and calls startScan, which registers a ScanResultListener with the shared engine and sets the
 * application's backgroundScanRunning flag. onDestroy clears that flag and detaches the listener.
 * The listener records in settings that results exist, stores infected items in the threat
 * database with a notification, then stops the service.
 */
package com.lantavia.antivirus.services;

import android.content.Intent;
import android.os.Bundle;

import clock.Clock;

import com.bd.android.shared.services.ForegroundService;
import com.lantavia.antivirus.ActivityHelper;
import com.lantavia.antivirus.AppSettings;
import com.lantavia.antivirus.AppState;
import com.lantavia.antivirus.BDApplication;
import com.lantavia.scanner.ScanEngine;

import java.util.ArrayList;
import java.util.Collection;

import logging.DebugLog;

import scan.ScanListener;
import scan.ScanResult;

import threats.AppWhitelist;
import threats.ThreatsDatabase;
import threats.ThreatsDatabase.ThreatItem;

import utils.ScanUtils;

/**
 * Checks if there are installed apps that are not scanned and scans them.
 *
 */
public class ScanNotScannedAppsService extends ForegroundService {

	private class ScanResultListener implements ScanListener {
		@Override
		public void onProgress(int action, String packageName, int progress) {
		}

		@Override
		public void onScanFinished(ArrayList<ScanResult> resultScan) {
			// A null list returns without recording anything and without calling stopSelf.
			if (resultScan == null) {
				return;
			}

			// Only the first entry is checked for a scan error status.
			if (!resultScan.isEmpty() && ActivityHelper.isScanError(resultScan.get(0).status)) {
				stopSelf();
				return;
			}

			final ArrayList<ThreatItem> infectedItems = new ArrayList<>();
			boolean resultFound = false;

			for (ScanResult item : resultScan) {
				switch (item.status) {
					// A cancellation requests a stop, but the loop keeps processing the remaining
					// entries.
					case -308:
						stopSelf();
						break;

					case 1:
					case 2:
						ThreatItem newItemMalware = new ThreatItem();
						newItemMalware.threatName = item.threatName;
						if (item.target.startsWith("/")) {
							newItemMalware.type = 1;
							newItemMalware.filePath = item.target;
						} else {
							newItemMalware.type = 0;
							newItemMalware.packageName = item.target;
						}
						newItemMalware.status = item.status;
						infectedItems.add(newItemMalware);
						resultFound = true;
						break;

					case 8:
					case 4:
						ThreatItem newItemAd = new ThreatItem();
						newItemAd.threatName = item.threatName;
						if (item.target.startsWith("/")) {
							newItemAd.type = 1;
							newItemAd.filePath = item.target;
						} else {
							newItemAd.type = 0;
							newItemAd.packageName = item.target;
						}
						newItemAd.status = item.status;
						infectedItems.add(newItemAd);
						resultFound = true;
						break;

					// Clean entries mark results as present even though nothing is stored for
					// them.
					case 0:
						resultFound = true;
						break;
				}
			}

			// Any recognised status, clean included, flags results as available and unseen and
			// stamps the last scan time.
			if (resultFound) {
				settings.setHasScanResults(true);
				settings.setScanResultsUnseen(true);
				settings.setLastScanTime(Clock.now());
			}

			if (!infectedItems.isEmpty()) {
				database.addThreats(infectedItems);
				// The notification's type mask is computed from the items just saved.
				ScanUtils.showInfectionNotification(ScanNotScannedAppsService.this, ScanUtils.getInfectionTypes(infectedItems), "new_infection_after_no_internet");
			}

			stopSelf();
		}
	}

	private ScanEngine scanner = null;
	private ScanResultListener scanListener = null;
	private ThreatsDatabase database = null;
	private AppState settings = null;

	/**
	 * Starts scanning for not scanned applications. All further operations are similar as other scans.
	 */
	private void startScan(boolean onInstall, boolean onMount) {
		BDApplication.instance.initScanner();
		ScanEngine newScanner = ScanEngine.getInstance();

		// clean up if needed
		if (newScanner != this.scanner && this.scanner != null) {
			this.scanner.removeListener(scanListener);
			scanListener = null;
		}

		this.scanner = newScanner;
		AppWhitelist appWhitelist = AppWhitelist.getInstance();
		scanListener = new ScanResultListener();

		if (!DebugLog.isReady(this)) {
			stopSelf();
			return;
		}

		// apps that haven't been scanned yet, unless triggered by a storage mount
		Collection<String> appList = (onMount ? null : ScanEngine.getNotScannedApps());

		// Declare is a background scan
		BDApplication.instance.backgroundScanRunning = true;

		// With on_install the engine scans everything. Otherwise it scans the whitelisted apps
		// plus, unless on_mount is set, the not-yet-scanned apps; appList is null only in the
		// on_mount case, which the inner check excludes.
		if (!onInstall) {
			ArrayList<String> whitelistedApps = appWhitelist.getApps();
			if (!onMount) {
				whitelistedApps.addAll(appList);
			}

			scanner.scanPackages(whitelistedApps, scanListener);
		} else {
			scanner.scanAll(scanListener);
		}
	}

	@Override
	public void onCreate() {
		super.onCreate();
		BDApplication.instance.initScanner();
	}

	@Override
	public void onDestroy() {
		super.onDestroy();

		// Declare no longer in background scan
		BDApplication.instance.backgroundScanRunning = false;

		if (scanner != null && scanListener != null) {
			scanner.removeListener(scanListener);
			scanListener = null;
		}
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		if (intent == null) {
			stopSelf();
			return START_NOT_STICKY;
		}

		//This is an intent expected to start a scan
		Bundle extras = intent.getExtras();
		if (extras == null) {
			stopSelf();
			return START_NOT_STICKY;
		}

		// Missing extras read as false.
		final boolean onInstall = extras.getBoolean("on_install");
		final boolean onMount = extras.getBoolean("on_mount");

		if (!onInstall || !onMount) {
			scanner = ScanEngine.getInstance();
			database = ThreatsDatabase.getInstance();
			settings = AppSettings.getAppState();
		}

		// Scanning needs loaded settings with scanning enabled, and both flags set means no scan;
		// every other outcome stops the service.
		if (settings != null && settings.isScanEnabled()) {
			// if there was an app installed and the storage was mounted don't scan apps again
			if (onInstall && onMount) {
				stopSelf();
				return START_NOT_STICKY;
			}
			startScan(onInstall, onMount);
		} else {
			stopSelf();
		}
		// Every path returns START_NOT_STICKY, so the system does not restart this service after
		// the process is killed.
		return START_NOT_STICKY;
	}
}
