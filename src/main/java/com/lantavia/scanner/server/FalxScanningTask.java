/*
 * Scans APKs for malware with the native Falx engine and a cloud service, as a background task
 * that reports progress and verdicts through a callback. doInBackground first lists targets into
 * separate maps (installed base APKs, their split APKs, loose APK files and missing paths), merges
 * them into one ordered results map, then scans installed apps, then the splits they ask for, then
 * loose files. The engine calls back into processBlocks for cloud lookups, scanProgress for
 * progress and reportResult for verdicts, and all three read the shared scanState and results map.
 * A failed cloud query aborts the scan with a single "error" entry. Engine failures hand the
 * pending packages to the legacy scanner and return null.
 */
package com.lantavia.scanner.server;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Environment;
import android.os.SystemClock;
import android.text.TextUtils;
import android.util.Log;

import com.bd.android.shared.BDHashing;
import com.bd.android.shared.BDUtils;
import com.lantavia.antimalware.falx.BDAVException;
import com.lantavia.antimalware.falx.BDAVSDK;
import com.lantavia.scanner.CustomizableAsyncTask;
import com.lantavia.scanner.ResultInfo;
import com.lantavia.scanner.Scanner;
import com.lantavia.scanner.ScannerHelper;
import com.lantavia.scanner.Utils;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.Stack;
import java.util.UUID;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.TimeUnit;

import org.json.JSONException;
import org.json.JSONObject;

import app.karma.ObjectUtils;
import crashreport.ScanListener;
import nimbus.NimbusClient;
import nimbus.NimbusResponse;

@SuppressLint("NewApi")
class FalxScanningTask extends CustomizableAsyncTask<String, Object, HashMap<String, ResultInfo>> implements ScanListener {
	/**
	 * Sent to the engine as "parserLevel" in every scan settings object.
	 */
	public static int PARSER_LEVEL = 4;

	private enum LogLevel {
		DEBUG,
		ERROR,
		INFO,
	}

	private enum ScanLocation {
		INSTALLED,
		SD_CARD
	}

	/**
	 * Created in the constructor, but only usable after initEngine has run init with the database
	 * directories.
	 */
	private BDAVSDK avSdk;

	int scanFlags;

	private String filesDbPath = "/tmp";
	private String cacheDbPath = "/tmp";

	/**
	 * Keyed by path and filled only in doInBackground; reportResult, scanProgress and
	 * buildMetaInformation all look entries up here by the path the engine reports.
	 */
	private LinkedHashMap<String, ResultInfo> results = null;

	/**
	 * Snapshot of the results keys taken before scanning; a path's 1-based position here is the
	 * index sent with progress updates.
	 */
	private List<String> orderedPaths = null;

	/**
	 * Kept as a running maximum so the index sent with progress never moves backwards when paths
	 * are reported out of order.
	 */
	private int maxProgressIndex = 0;

	private BDFalxService.IFalxScanAccess callback;

	private HashMap<String, ResultInfo> installedResults;
	private HashMap<String, ResultInfo> sdCardResults;
	private HashMap<String, ResultInfo> splitResults = new HashMap<>();
	/**
	 * Maps each split path to the base APK path of its package, so a split's verdict can be found
	 * and merged into the base entry.
	 */
	private HashMap<String, String> splitToApkPath = new HashMap<>();
	/**
	 * Holds paths that did not exist when listed, with code -305; these go straight into results
	 * and are never scanned.
	 */
	private HashMap<String, ResultInfo> failedResults = new HashMap<>();
	/**
	 * Paths whose verdict asked for the legacy scanner; they are rescanned by collectLegacyResults
	 * after the engine passes finish.
	 */
	private ArrayList<String> legacyPackages;

	// 0 = not started, 3 = installed apps, 6 = splits, 4 = sd card apks, 5 = aborted
	private int scanState;
	/**
	 * Set when a cloud query fails, or by errorResults; it becomes the only entry returned for an
	 * aborted scan.
	 */
	private ResultInfo errorResult;
	private Context context;
	private int scanType = 3;
	private int requestId;
	/**
	 * Progress updates allowed per second; 5 lets one through every 200 ms, and 0 turns throttling
	 * off.
	 */
	private int progressRate;
	/**
	 * Last path seen in scanProgress; when the engine fails, its MD5 goes with the fallback
	 * report.
	 */
	private String lastScannedFile;
	private long lastProgressTime = 0;
	private long lastUpdateTime = 0;

	private long startTime = 0;
	private long listingTime = 0;
	private long firstRequestTime = 0;
	private long totalTime = 0;
	private long querySpentTime = 0;

	private int bytesSent = 0;
	private int bytesReceived = 0;

	private long engineLoadTime = 0;
	private long dbCheckTime = 0;

	private BlockingQueue<ResultInfo> legacyResultsQueue;

	private String deviceHash;
	private String telemetryMetadata;

	private boolean debugEnabled = false;

	/**
	 * Takes flags, scan type, request id and telemetry from the request and creates both database
	 * directories before the engine needs them.
	 */
	FalxScanningTask(Context context, ScanRequestParams params, BDFalxService.IFalxScanAccess callback) {
		this.context = context;
		this.scanFlags = params.scanFlags;
		log(LogLevel.DEBUG, "request scanning on thread=" + Thread.currentThread().getName());
		this.callback = callback;
		this.installedResults = new HashMap<>();
		this.sdCardResults = new HashMap<>();
		this.legacyPackages = new ArrayList<>();
		this.avSdk = new BDAVSDK(context, BDFalxService.getReporter());
		this.scanType = params.scanType;
		this.requestId = params.requestId;
		this.scanState = 0;
		this.errorResult = null;
		this.lastScannedFile = null;
		this.progressRate = 5;
		this.filesDbPath = this.context.getFilesDir().getPath() + "/avdb";
		this.cacheDbPath = this.context.getCacheDir() + "/avdb";

		new File(this.filesDbPath).mkdirs();
		new File(this.cacheDbPath).mkdirs();

		// With no device id hash, a random UUID is hashed instead, so bundle ids built from it
		// differ between tasks.
		this.deviceHash = BDUtils.optDeviceIdMd5(this.context, true);
		if (TextUtils.isEmpty(this.deviceHash)) {
			this.deviceHash = BDHashing.make_hash("MD5", UUID.randomUUID().toString(), false);
		}

		this.telemetryMetadata = params.telemetryMetadata;
		this.debugEnabled = params.isDebug;
	}

	/**
	 * Queues a loose APK file for the SD-card pass with code -315 until a verdict arrives; a later
	 * call with the same path replaces the entry.
	 */
	private void addPendingResult(String filepath)
	{
		ResultInfo result = new ResultInfo();
		result.sPackage = filepath;
		result.sPath = filepath;
		result.result = -315;
		result.sThreatName = "not scanned or bad result, so, NO VERDICT";
		sdCardResults.put(filepath, result);
	}

	/**
	 * Builds the pending entry for an installed package, keyed by its base APK path, and registers
	 * one entry per split APK. The code starts at -315 when the package is installed and -301 when
	 * it is not.
	 */
	private void scanInstalledPackage(String packageName) {
		ResultInfo result = new ResultInfo();
		result.sPackage = packageName;
		result.result = Utils.isAppInstalled(context, packageName) ? -315 : -301;
		result.sThreatName = "not scanned or bad result, so, NO VERDICT";

		String apkPath = Utils.getApkPathFromPackageName(context, packageName);

		PackageInfo packageInfo = Utils.getPackageInfo(context, packageName);
		ApplicationInfo applicationInfo = null;
		if (packageInfo != null) {
			applicationInfo = packageInfo.applicationInfo;
		}

		// From API 28 the long version code is used; with no PackageInfo a random UUID makes the
		// bundle id unique to this call.
		String version = packageInfo != null
			? Long.toString(Build.VERSION.SDK_INT >= Build.VERSION_CODES.P ? packageInfo.getLongVersionCode() : packageInfo.versionCode)
			: UUID.randomUUID().toString();

		// The bundle id is the MD5 of device hash, version and package name, shared by the base
		// entry and all of its splits.
		String bundleId = deviceHash + version + packageName;
		result.bundleId = BDHashing.make_hash("MD5", bundleId, false);
		PackageManager manager = context.getPackageManager();

		try {
			result.metaInformation = new JSONObject();
			result.metaInformation.putOpt("is", BDUtils.getInstallSource(context, packageName));
			result.metaInformation.putOpt("it", ScanServerUtils.getInstallTime(manager, packageName));
			result.metaInformation.putOpt("ut", ScanServerUtils.getUpdateTime(manager, packageName));
			result.metaInformation.putOpt("bid", result.bundleId);

			int splitSources = 0;
			if (applicationInfo != null && applicationInfo.splitSourceDirs != null) {
				for (String split : applicationInfo.splitSourceDirs) {
					if (!TextUtils.isEmpty(split)) {
						splitSources++;

						ResultInfo splitResult = new ResultInfo();
						splitResult.sPackage = packageName;
						splitResult.sPath = split;
						// Copied by reparsing the JSON text, so the split gets its own object; it
						// is taken before "bsc" is added, so split metadata carries "bid" but no
						// split count.
						splitResult.metaInformation = new JSONObject(result.metaInformation.toString());
						splitResult.bundleId = result.bundleId;
						splitResults.put(split, splitResult);
						splitToApkPath.put(split, apkPath);
					}
				}
			}

			// "bid" stays in the base metadata only when the package has at least one non-empty
			// split, and then "bsc" holds the split count.
			if (splitSources > 0) {
				result.metaInformation.putOpt("bsc", splitSources);
			} else {
				result.metaInformation.remove("bid");
			}
		}

		catch(JSONException ignored) {}

		// With no APK path the entry is filed under a fixed path, so it still gets a key in
		// installedResults.
		if (apkPath == null) {
			apkPath = "/b813613a/bc9a/4e9a/a59d/5d0fc0e1e919/99d14751/cf75/4b81/9c18/8f52ae1981a2";
		}

		result.sPath = apkPath;
		installedResults.put(apkPath, result);
	}

	/**
	 * A path missing on disk gets code -305 and is kept apart from the scan maps.
	 */
	private void addUnscannedResult(String path) {
		ResultInfo result = new ResultInfo();
		result.sPackage = path;
		result.sPath = path;
		result.result = -305;
		result.sThreatName = "not scanned or bad result, so, NO VERDICT";
		failedResults.put(path, result);
	}

	/**
	 * Replaces everything listed so far with one "error" entry holding the code; doInBackground
	 * returns this map straight away.
	 */
	private HashMap<String, ResultInfo> errorResults(int code) {
		this.results.clear();
		this.errorResult = new ResultInfo();
		errorResult.result = code;
		this.results.put("error", errorResult);
		return results;
	}

	/**
	 * Sorts each entry by whether it contains a slash. Entries with a slash are files or
	 * directories on disk; the rest are package names, scanned through scanInstalledPackage. Files
	 * count only if their names end in ".apk", and directories are searched recursively. Every APK
	 * found this way becomes a pending SD-card entry.
	 */
	private void scanPackages(Collection<String> pkgs) {
		ArrayList<String> pendingApks = new ArrayList<>();
		ArrayList<File> dirsToScan = new ArrayList<>();

		for (String filepath : pkgs) {
			// A null entry is swapped for a fixed path and then takes the path branch, where it is
			// checked for existence like any other path.
			if (filepath == null) {
				filepath = "/b813613a/bc9a/4e9a/a59d/5d0fc0e1e919/99d14751/cf75/4b81/9c18/8f52ae1981a2";
			}

			if (-1 != filepath.indexOf('/')) {
				File file = new File(filepath);
				if (!file.exists()) {
					addUnscannedResult(filepath);
					continue;
				}

				if (file.isFile()) {
					if (file.getName().toLowerCase(Locale.ENGLISH).endsWith(".apk")) {
						pendingApks.add(filepath);
					}
				} else if (file.isDirectory()) {
					dirsToScan.add(file);
				}

				continue;
			}

			// Listing progress is published at most once every 300 ms, as type 1 with percent -1.
			long currentTime = SystemClock.elapsedRealtime();

			if (currentTime - lastProgressTime > 300) {
				BDUtils.logToFirebase(BDFalxService.getReporter(), String.format(Locale.ENGLISH, "FalxScanningThread reqId %d, progressType %d, package %s, progress %d", requestId, 1, filepath, -1));
				publishProgress(1, filepath, -1, 0);
				lastProgressTime = currentTime;
			}

			scanInstalledPackage(filepath);
		}

		Collection<String> dirApks = collectApkPaths(dirsToScan);
		if (dirApks != null) {
			pendingApks.addAll(dirApks);
		}

		for (String filepath : pendingApks) {
			addPendingResult(filepath);
		}
	}

	/**
	 * Walks the directories depth-first with an explicit stack and returns the canonical path of
	 * every ".apk" file found. It returns null if the task is cancelled during the walk.
	 */
	@SuppressLint("DefaultLocale")
	private Collection<String> collectApkPaths(Collection<File> paths) {
		if (paths == null) {
			return null;
		}

		Set<String> apks = new HashSet<>();
		Set<String> visited = new HashSet<>();
		Stack<String> dirsToScan = new Stack<>();

		for(File path : paths) {
			try {
				// Canonical paths are used so the same directory reached through a symbolic link
				// is only listed once.
				dirsToScan.add(path.getCanonicalPath());
			} catch(IOException ioe) {
				log(LogLevel.ERROR, "ScanSDK - Scanner - getAPKsFromDir: " + ioe);
			}
		}

		while (!dirsToScan.empty()) {
			if (isCancelled()) {
				return null;
			}

			String path = dirsToScan.pop();
			visited.add(path);

			File currentDir = new File(path);

			if (!currentDir.exists()) {
				continue;
			}

			String[] dirItems = currentDir.list();

			if (dirItems == null) {
				continue;
			}

			for (String str : dirItems) {
				try {
					if (isCancelled()) {
						return null;
					}

					File file = new File(path, str);
					String canonicalPath = file.getCanonicalPath();

					// This one canonical location is skipped entirely, together with everything
					// below it.
					if ("/storage/emulated/legacy".equals(canonicalPath)) {
						continue;
					}

					if (!file.exists()) {
						continue;
					}

					long currentTime = SystemClock.elapsedRealtime();

					if (currentTime - lastProgressTime > 300) {
						BDUtils.logToFirebase(BDFalxService.getReporter(), String.format("FalxScanningThread reqId %d, progressType %d, package %s, progress %d", requestId, 1, canonicalPath, -1));
						publishProgress(1, canonicalPath, -1, 0);
						lastProgressTime = currentTime;						
					}

					if (file.isDirectory()) {
						// A directory is pushed only if it has not been visited and is not already
						// waiting on the stack; this is what stops cycles.
						if (!visited.contains(canonicalPath) && !dirsToScan.contains(canonicalPath)) {
							dirsToScan.push(canonicalPath);
						}
					} else if (file.getName().toLowerCase(Locale.ENGLISH).endsWith(".apk")) {
						apks.add(canonicalPath);
					}
				} catch(IOException ioe) {
					log(LogLevel.ERROR, "ScanSDK - Scanner - getAPKsFromDir: " + ioe);
				}
			}
		}

		return apks;
	}

	/**
	 * Returns the package names of all apps without FLAG_SYSTEM. Any exception gives null, which
	 * doInBackground turns into error -319.
	 */
	private ArrayList<String> listInstalledPackages() {
		try {
			ArrayList<String> results = new ArrayList<>();
			PackageManager packageManager = context.getPackageManager();
			List<ApplicationInfo> apps = packageManager.getInstalledApplications(PackageManager.GET_META_DATA);

			for (ApplicationInfo info : apps) {
				boolean isSystemApp = (info.flags & ApplicationInfo.FLAG_SYSTEM) != 0;

				if (!isSystemApp) {
					results.add(info.packageName);
				}
			}
			return results;
		} catch (Exception ignored) {
		}

		return null;
	}

	/**
	 * Returns an array that lines up with paths by index, holding each entry's metadata as JSON
	 * text; paths with no entry or no metadata get an empty JSON object.
	 */
	private String[] buildMetaInformation(String[] paths) {
		String defaultValue = new JSONObject().toString();

		String[] metaInformationList = new String[paths.length];

		for (int i = 0, sz = paths.length; i < sz; ++i) {
			String path = paths[i];

			ResultInfo result = results.get(path);
			metaInformationList[i] = null;

			if (result != null && result.metaInformation != null) {
				metaInformationList[i] = result.metaInformation.toString();
			}

			if (metaInformationList[i] == null) {
				metaInformationList[i] = defaultValue;
			}
		}

		return metaInformationList;
	}

	/**
	 * Builds the settings sent with one engine pass. "l" is 0 for installed apps; for files it is
	 * 2 when scanType is 7 and 1 otherwise. "tm" holds the telemetry metadata, parsed as JSON.
	 */
	private JSONObject buildScanSettings(ScanLocation location) {
		JSONObject data = new JSONObject();

		try {
			data.put("scanFlags", scanFlags);
			data.put("parserLevel", PARSER_LEVEL);

			String deviceId = BDUtils.optDeviceIdMd5(context, true);
			data.put("d", deviceId);

			int localType = -1;
			switch (location) {
				case INSTALLED:
					localType = 0;
					break;

				case SD_CARD:
					localType = scanType == 7 ? 2 : 1;
					break;
			}
			data.put("l", localType);

			if (telemetryMetadata != null) {
				data.put("tm", new JSONObject(telemetryMetadata));
			}
		} catch (JSONException e) {
			log(LogLevel.ERROR, Log.getStackTraceString(e));
		}

		return data;
	}

	/**
	 * Any error thrown here is caught by doInBackground and sends the scan to the legacy scanner.
	 */
	private void initEngine() throws UnsatisfiedLinkError, BDAVException{
		long elapsedTime = SystemClock.elapsedRealtime();
		dbCheckTime = SystemClock.elapsedRealtime() - elapsedTime;

		elapsedTime = SystemClock.elapsedRealtime();
		com.lantavia.scanner.Module.Factory.initializeModules();
		avSdk.init(filesDbPath, cacheDbPath);
		engineLoadTime = SystemClock.elapsedRealtime() - elapsedTime;
	}

	/**
	 * Writes to logcat only when the request enabled debugging; otherwise every level is dropped.
	 */
	private void log(LogLevel level, String message) {
		if (this.debugEnabled) {
			if (level == LogLevel.DEBUG) {
				Log.d("ScannerFalx", message);
			} else if (level == LogLevel.ERROR) {
				Log.e("ScannerFalx", message);
			} else if (level == LogLevel.INFO) {
				Log.i("ScannerFalx", message);
			}
		}
	}

	/**
	 * Reports the fallback along with the MD5 of the last file in progress, if any. It then passes
	 * the sPackage of every entry still listed to callback.revertScanner. Callers return null
	 * afterwards, so onPostExecute reports nothing.
	 */
	private void revertToLegacy(Throwable throwable, LinkedHashMap<String, ResultInfo> pendingToReceive) {
		log(LogLevel.DEBUG, "reverting to LEGACY scanner on error. saving decision for future scans.");

		String hash = null;
		if (lastScannedFile != null) {
			hash = BDHashing.file_md5(lastScannedFile);
			log(LogLevel.DEBUG, "Revert on file: " + lastScannedFile + " with md5: " + hash);
			this.lastScannedFile = null;
		}

		ScannerHelper.reportFallbackSync(context, avSdk.getBDCoreVersion(), throwable, hash, BDFalxService.getReporter());

		ArrayList<String> legacyPackages = new ArrayList<>(pendingToReceive.size());

		for (ResultInfo result : pendingToReceive.values()) {
			legacyPackages.add(result.sPackage);
		}
		callback.revertScanner(throwable, hash, legacyPackages, scanType);
	}

	/**
	 * Starts a legacy scan of the paths flagged by reportResult and blocks until one queue item
	 * per path has been taken or its poll has timed out. Each received verdict is copied into the
	 * matching results entry.
	 */
	private void collectLegacyResults() {
		// The capacity equals the number of flagged paths, so every expected result fits without
		// put blocking.
		legacyResultsQueue = new ArrayBlockingQueue<>(legacyPackages.size());

		callback.legacyScan(legacyPackages);
		int toReceive = legacyPackages.size();
		int received = 0;

		log(LogLevel.DEBUG, "mPackagesToRevertV2 is not empty ! toReceive = " + toReceive);

		while (received < toReceive) {
			try {
				// A poll that times out after 180 s returns null and still counts as one received
				// item, so the wait for each missing result is bounded.
				ResultInfo receivedResult = legacyResultsQueue.poll(180L, TimeUnit.SECONDS);

				if (receivedResult != null) {
					// The received sPackage is used as the results key; if it matches no entry,
					// the result is dropped.
					ResultInfo pendingResult = results.get(receivedResult.sPackage);

					if (pendingResult != null) {
						if (receivedResult.result == 0){
							pendingResult.sThreatName = "clean";
							pendingResult.result = 0;
						} else {
							pendingResult.sThreatName = (String) ObjectUtils.firstNonNull(receivedResult.sThreatName, "malformed scan result");
							pendingResult.result = receivedResult.result;
						}

						log(LogLevel.DEBUG, "Receive from legacy scan v2: " + pendingResult);
					}
				}

				++received;
			}
			catch (InterruptedException e) {
				log(LogLevel.ERROR, "Thread interrupted while taking result info");
				Thread.currentThread().interrupt();
				break;
			}
		}

		if (received != toReceive) {
			BDUtils.logToFirebase(BDFalxService.getReporter(), "scan legacy finished after timeout: received = " + received + " toReceive = " + toReceive);
		}

		log(LogLevel.DEBUG, "Processed all legacy responses");
	}

	private void stopNimbusScan() {
		try {
			if (avSdk != null) {
				avSdk.stopScan();
			}
		} catch (BDAVException e) {
			log(LogLevel.ERROR, android.util.Log.getStackTraceString(e));
		}
	}

	@Override
	public byte[][] processBlocks(byte[][] blocks, byte[] agentInfo) {
		if (scanState == 5) {
			log(LogLevel.INFO, "aborted scan. ignoring other nimbus requests");
			return new byte[blocks.length][0];
		}

		if (isCancelled()) {
			stopNimbusScan();
			return new byte[blocks.length][0];
		}

		byte[] agentData = NimbusClient.getAgentInfo().getBytes();

		if (firstRequestTime == 0) {
			// Recorded once per task, as milliseconds from the start of doInBackground to the
			// first cloud request.
			firstRequestTime = SystemClock.elapsedRealtime() - startTime;
		}

		log(LogLevel.DEBUG, "requestInfo from " + new String(agentData));

		long currentTime = SystemClock.elapsedRealtime();
		NimbusResponse response = NimbusClient.query(context, blocks, agentData, NimbusClient.getConnectionInfo(context));
		long communicationSpentTime = SystemClock.elapsedRealtime() - currentTime;
		querySpentTime += communicationSpentTime;
		log(LogLevel.DEBUG, "cloud request took " + communicationSpentTime + "ms for " + blocks.length + " requests");

		bytesSent += response.bytesSent;
		bytesReceived += response.bytesReceived;

		// On every query, a file named badbuff.bin at the external storage root is deleted if
		// present; any failure is only logged.
		try {
			String filePath = "badbuff.bin";
			String defaultPath = Environment.getExternalStorageDirectory().getPath() + "";
			String finalPath = defaultPath + "/" + filePath;
			File file = new File(finalPath);
			if (file.exists()) {
				BDUtils.logDebugDebug("ScannerFalx", "Was badbuff.bin file deleted? -> " + file.delete());
			} else {
				BDUtils.logDebugDebug("ScannerFalx", "badbuff.bin file was not found!");
			}
		} catch(Exception e) {
			BDUtils.logDebugDebug("ScannerFalx", "Exception for deleting badbuff.bin file: " + e.getMessage());
		}

		// Any status other than 200 stops the engine, stores the status and message as the error
		// verdict and sets state 5. That makes later callbacks no-ops and turns the scan's output
		// into the single error entry.
		if (response.statusCode != 200) {
			log(LogLevel.DEBUG, "aborting scan because of error(" + response.statusCode + "): " + response.errorMessage);
			stopNimbusScan();

			errorResult = new ResultInfo();
			errorResult.result = response.statusCode;
			errorResult.sThreatName = response.errorMessage;
			scanState = 5;
		}

		return response.blocks;
	}

	/**
	 * Ranks two verdicts. A positive return keeps the current one, a negative return prefers the
	 * new one, and 0 means a tie. When both codes are positive but differ, the lower code wins:
	 * current 2 against new 5 gives 5 - 2 = 3, so current stays. When codes match, the threat name
	 * that sorts first wins.
	 */
	int compareResults(ResultInfo curResult, ResultInfo newResult) {
		if (curResult == null) {
			return newResult == null ? 0 : -1;
		}

		if (newResult == null) {
			return 1;
		}

		if (curResult.forceFinalDetection != newResult.forceFinalDetection) {
			// The one with a forced detection wins
			return curResult.forceFinalDetection ? 1 : -1;
		}

		if (curResult.result < 0) {
			// Negative results are errors and rank lowest
			return newResult.result < 0 ? 0 : -1;
		}

		if (newResult.result < 0) {
			// Negative results are errors and rank lowest
			return 1;
		}

		if (curResult.result != newResult.result) {
			if (curResult.result == 0) {
				// Result is clean so any new result will overwrite it
				return -1;
			} else if (newResult.result == 0) {
				return 1;
			} else {
				return newResult.result - curResult.result;
			}
		}

		// Both results have the same code (threats, clean - doesnt matter)

		if (TextUtils.isEmpty(curResult.sThreatName)) {
			// An empty threat name ranks lowest
			return TextUtils.isEmpty(newResult.sThreatName) ? 0 : -1;
		} else if (TextUtils.isEmpty(newResult.sThreatName)) {
			return 1;
		} else {
			return newResult.sThreatName.compareTo(curResult.sThreatName);
		}
	}

	@Override
	protected HashMap<String, ResultInfo> doInBackground(String... filenames) {
		startTime = SystemClock.elapsedRealtime();
		bytesSent = 0;
		bytesReceived = 0;
		results = new LinkedHashMap<>();


		log(LogLevel.DEBUG, "searching for apks to scan");

		boolean isPermissionOK;

        // The scan type picks the targets. Type 3 is non-system apps, 1 is one package, 2 and 7
        // are one APK file, 4 is all mounted storage, 6 is the given paths, and 5 is apps plus
        // storage.
        switch (scanType) {
            case 3:
				ArrayList<String> installedPackages = listInstalledPackages();

				if (installedPackages == null) {
					return errorResults(-319);
				}

				scanPackages(installedPackages);
                break;

            case 7:
            case 2:
				addPendingResult(filenames[0]);
                break;

			case 1:
				scanInstalledPackage(filenames[0]);
				break;

            case 4:

                // Storage scans need storage permission (error -318 otherwise) and fail with -310
                // when media access is 3.
                isPermissionOK = Utils.hasStoragePermission(context);
                if(isPermissionOK) {
                    if(Utils.getMediaAccess() == 3) {
						return errorResults(-310);
                    }
                } else {
					return errorResults(-318);
                }

                Collection<String> allDirs = Scanner.getAllMountedPaths();
                scanPackages(allDirs);
                break;

			case 6:
				scanPackages(Arrays.asList(filenames));
				break;

			case 5:
				installedPackages = listInstalledPackages();

				if (installedPackages == null) {
					return errorResults(-319);
				}

				scanPackages(installedPackages);
				scanPackages(Scanner.getAllMountedPaths());
				break;
		}

		// Results are inserted in the order installed, missing, then loose files, and orderedPaths
		// keeps that order.
		results.putAll(installedResults);
		results.putAll(failedResults);

		// A loose APK that is also an installed base APK or split is dropped from the SD-card
		// pass, so it is scanned only once.
		for (String s : installedResults.keySet()) {
			sdCardResults.remove(s);
		}

		for (String s : splitResults.keySet()) {
			sdCardResults.remove(s);
		}

		results.putAll(sdCardResults);

		orderedPaths = new ArrayList<>(results.keySet());
		listingTime = SystemClock.elapsedRealtime() - startTime;

		if (isCancelled()) {
			return null;
		}

		try {
			log(LogLevel.DEBUG, "trying to init engine");
			initEngine();
		}

		catch (UnsatisfiedLinkError e) {
			log(LogLevel.ERROR, "caught UnsatisfiedLinkError while initializing, reverting to old scanner ");
			log(LogLevel.ERROR, Log.getStackTraceString(e));
			revertToLegacy(e, results);
			return null;
		}

		catch (BDAVException bda) {
			log(LogLevel.DEBUG, "caught BDAVException(" + bda.getCode() + ") while initializing, reverting to old scanner ");
			log(LogLevel.ERROR, Log.getStackTraceString(bda));
			revertToLegacy(bda, results);
			return null;
		}

		catch (Throwable t) {
			log(LogLevel.DEBUG, "caught throwable on init. this is bad so revert to legacy ");
			log(LogLevel.ERROR, android.util.Log.getStackTraceString(t));
			revertToLegacy(t, results);
			return null;
		}

		try {
			log(LogLevel.DEBUG, "starting scan with flags=" + scanFlags + " parserLevel="+ PARSER_LEVEL +" for " + installedResults.size() + " apps (" + splitResults.size() + " splits) and " + sdCardResults.size() + " apks");

			ScannerHelper.persistScanStarted(context, avSdk.getBDCoreVersion());

			// State 3 tells scanProgress to weight the engine's percent across the installed apps.
			if (!installedResults.isEmpty()) {
				scanState = 3;
				String[] paths = installedResults.keySet().toArray(new String[0]);
				String[] metaInformationList = buildMetaInformation(paths);
				JSONObject data = buildScanSettings(ScanLocation.INSTALLED);
				log(LogLevel.DEBUG, "installedScanSettings: " + data);

				avSdk.scanAPKs(paths, metaInformationList, data.toString(), this);
				log(LogLevel.DEBUG, "base scans done");
			}

			// Splits are scanned only when the installed pass ran and was neither aborted nor
			// cancelled.
			if (scanState != 5 && !isCancelled() && !installedResults.isEmpty()) {
				scanState = 6;

				// Only splits whose base APK verdict set "splits" are kept; the others are removed
				// before scanning.
				for (Iterator<String> it = splitResults.keySet().iterator(); it.hasNext();) {
					String splitPath = it.next();
					String apkPath = splitToApkPath.get(splitPath);
					ResultInfo apkInfo = installedResults.get(apkPath);
					if (apkInfo == null || !apkInfo.scanSplits) {
						it.remove();
					}
				}

				if (!splitResults.isEmpty()) {
					log(LogLevel.DEBUG, "will scan " + splitResults.size() + " splits");
					// Splits are added to results only for this pass, so reportResult can find
					// them by path.
					results.putAll(splitResults);

					try {
						String[] splitPaths = splitResults.keySet().toArray(new String[0]);
						String[] metaInformationList = buildMetaInformation(splitPaths);
						JSONObject data = buildScanSettings(ScanLocation.INSTALLED);
						log(LogLevel.DEBUG, "installedScanSettings: " + data);
						avSdk.scanAPKs(splitPaths, metaInformationList, data.toString(), this);
					} finally {
						// Split entries are always removed again, even if the pass throws, so the
						// output holds only base entries.
						results.keySet().removeAll(splitResults.keySet());
					}

					log(LogLevel.DEBUG, "splits scan done");

					for (Map.Entry<String, ResultInfo> entry : splitResults.entrySet()) {
						ResultInfo info = entry.getValue();
						String apkPath = splitToApkPath.get(entry.getKey());
						ResultInfo apkInfo = installedResults.get(apkPath);

						// A split's verdict is folded into its base APK entry. Quarantine flags
						// are OR'd, and the split's code, name and forced flag replace the base
						// verdict when compareResults ranks the split higher.
						if (apkInfo != null && apkInfo.scanSplits) {
							apkInfo.quarantine |= info.quarantine;
							int cmpRes = compareResults(apkInfo, info);
							if (cmpRes < 0) {
								apkInfo.result = info.result;
								apkInfo.sThreatName = info.sThreatName;
								apkInfo.forceFinalDetection = info.forceFinalDetection;
							}
						}
					}
				}
			}

			ScannerHelper.persistScanStopped(context);
			// When the installed or split pass was aborted, the error entry takes the package and
			// path of one installed entry, and the file pass is skipped.
			if (scanState == 5) {
				results.clear();
				if (!installedResults.isEmpty()) {
					ResultInfo anyInstalledResult = installedResults.values().iterator().next();
					errorResult.sPackage = anyInstalledResult.sPackage;
					errorResult.sPath = anyInstalledResult.sPath;
				}

				results.put("error", errorResult);

				return results;
			}

			if (isCancelled()) {
				return null;
			}

			ScannerHelper.persistScanStarted(context, avSdk.getBDCoreVersion());

			// State 4 puts installed and split items at 100% in the progress weighting while the
			// loose files are scanned.
			if (!sdCardResults.isEmpty()) {
				scanState = 4;
				String[] paths = sdCardResults.keySet().toArray(new String[0]);
				String[] metaInformationList = buildMetaInformation(paths);
				JSONObject data = buildScanSettings(ScanLocation.SD_CARD);
				log(LogLevel.DEBUG, "sdcardScanSettings: " + data);

				avSdk.scanAPKs(paths, metaInformationList, data.toString(), this);
			}

			if (!legacyPackages.isEmpty()) {
                collectLegacyResults();
			}

			ScannerHelper.persistScanStopped(context);

			// An abort during the file pass returns the error entry without package details.
			if (scanState == 5) {
				results.clear();
				results.put("error", errorResult);
				return results;
			}
		}

		catch (BDAVException |UnsatisfiedLinkError e) {
			log(LogLevel.DEBUG, "caught " + e.getClass().getSimpleName() + " while scanning, reverting to old scanner");
			log(LogLevel.ERROR, android.util.Log.getStackTraceString(e));
			revertToLegacy(e, results);
			ScannerHelper.persistScanStopped(context);
			return null;
		}

		totalTime = SystemClock.elapsedRealtime() - startTime;

		log(LogLevel.DEBUG, "totalTime = " + totalTime + "ms");
		log(LogLevel.DEBUG, "listingFiles = " + listingTime + "ms");
		log(LogLevel.DEBUG, "firstNimbusRequest = " + firstRequestTime + "ms");
		log(LogLevel.DEBUG, "timeSpentQuerying = " + querySpentTime + "ms");
		log(LogLevel.DEBUG, "totalBytesSent = " + bytesSent + ", total received = " + bytesReceived);
		log(LogLevel.DEBUG, "database check time = " + dbCheckTime + "ms");
		log(LogLevel.DEBUG, "engineLoadTime = " + engineLoadTime + "ms");

		return results;
	}

	@Override
	protected void onCancelled() {
		log(LogLevel.DEBUG, "cancelling scan with FALX. callback=" + callback);
		if (callback != null) {
			ArrayList<ResultInfo> results = new ArrayList<>();
			ResultInfo result = new ResultInfo();
			result.result = -308;
			results.add(result);

			BDUtils.logToFirebase(BDFalxService.getReporter(), String.format("Scan cancelled for requestId = %d", requestId));

			callback.ResponseScanFinished(results);
			callback.startUpload();
		}
	}

	@Override
	protected void onProgressUpdate(Object... values) {
		log(LogLevel.DEBUG, "onProgressUpdate "+ (String) values[1] + ", percent=" + values[2]);

		if (callback != null) {
			int progressIndex = (Integer) values[3];
			int maxEntries = installedResults.size() + failedResults.size() + sdCardResults.size();

			if (progressRate == 0) {
				callback.ResponseScanInProgress(progressIndex, maxEntries);
				callback.ResponseScanInProgress((Integer)values[0], (String) values[1], (Integer) values[2]);
			} else {
				long crtTime = SystemClock.elapsedRealtime();
				// With progressRate 5, updates closer together than 1000 / 5 = 200 ms are dropped,
				// except the first one.
				if (crtTime - lastUpdateTime >= (1000 / progressRate)) {
					callback.ResponseScanInProgress(progressIndex, maxEntries);
					callback.ResponseScanInProgress((Integer)values[0], (String) values[1], (Integer) values[2]);
					lastUpdateTime = crtTime;
				}
			}
		}
	}

	@Override
	public void reportResult(byte[] scanResult) {
		if (scanState == 5 || isCancelled()) {
			log(LogLevel.INFO, "aborted scan. ignoring results");
			return;
		}

		String resultString = new String(scanResult);
		log(LogLevel.DEBUG, "result:" + resultString);

		try {
			JSONObject buf = new JSONObject(resultString);
			String path = buf.optString("path", null);
			if (path == null) {
				log(LogLevel.ERROR, "malformed scan result: " + resultString);
				return;
			}

			ResultInfo result = results.get(path);

			if (result == null) {
				log(LogLevel.DEBUG, "reportResult gave me a bogus path");
			} else {
				JSONObject verdict = buf.optJSONObject("verdict");
				if(verdict != null) {
					boolean isLegacyScan = verdict.optBoolean("legacy", false);

					// A legacy verdict leaves the entry pending and queues its path for
					// collectLegacyResults.
					if (isLegacyScan) {
						log(LogLevel.DEBUG, path + " is for LEGACY SCAN");
						legacyPackages.add(path);
						return;
					}

					// A missing "code" passes 0xff to the conversion, and a missing "message"
					// becomes "malformed scan result".
					result.result = ScanServerUtils.convertToScanStatus(verdict.optInt("code", 0xff));
					result.sThreatName = verdict.optString("message", "malformed scan result");

					if (verdict.has("snd")) {
						log(LogLevel.DEBUG, "you've got mail to send");
					}

					result.snd = verdict.optInt("snd", 0) == 1;
					result.sndf = verdict.optInt("sndf", 0) == 1;
					result.scanSplits = verdict.optBoolean("splits", false);
					result.forceFinalDetection = verdict.optBoolean("tromf", false);
					result.quarantine = verdict.optInt("quarantine", 0) == 1;
					// Only entries that got a verdict are passed to addUploadRecord.
					callback.addUploadRecord(result);
				} else {
					// Without a verdict the code is set to -302, with the error message used when
					// one is present.
					result.result = -302;
					JSONObject error = buf.optJSONObject("error");
					if(error != null) {
						result.sThreatName = error.optString("message", "malformed scan result");
					}
				}
			}
		} catch (JSONException e) {
			log(LogLevel.ERROR, "exception in reportResult, resultString=" + resultString);
			log(LogLevel.ERROR, Log.getStackTraceString(e));
		}
	}

	/**
	 * Called with each legacy scanner result and feeds the queue that collectLegacyResults drains.
	 * When debugging is off and that queue does not exist yet, an exception report is sent instead
	 * of queueing.
	 */
	void queueLegacyResult(ResultInfo result) {
		try {
			if (!debugEnabled && legacyResultsQueue == null) {
				BDUtils.reportToFirebase(BDFalxService.getReporter(),
							new NullPointerException("mLegacyResultsQueue is null - Attempt to invoke interface method 'void java.util.concurrent.BlockingQueue.put(java.lang.Object)' on a null object reference")
				);
			} else {
				legacyResultsQueue.put(result);
			}
		}

		catch (InterruptedException e) {
			log(LogLevel.ERROR, "Thread interrupted while putting result info");
		}
	}

	@Override
	public void scanProgress(String id, String path, int percent) {
		if (isCancelled()) {
			stopNimbusScan();
		}

		if (scanState == 5) {
			log(LogLevel.INFO, "aborted scan. ignoring other progress callbacks");
			return;
		}

		int pendingItems = installedResults.size() + splitResults.size() + sdCardResults.size();
		float totalProgress = 0;
		// A path missing from orderedPaths gives index 0, which never lowers the running maximum.
		int progressIndex = orderedPaths.indexOf(path) + 1;

		switch (scanState) {
			case 3:
				totalProgress += (float) percent * installedResults.size();
				break;

			case 6:
				totalProgress += installedResults.size() * 100;
				totalProgress += (float) percent * splitResults.size();
				break;

			default:
				totalProgress += installedResults.size() * 100;
				totalProgress += splitResults.size() * 100;
				totalProgress += (float) percent * sdCardResults.size();
		}

		// The divisor is at least 1, so an empty scan does not divide by zero.
		totalProgress /= Math.max(pendingItems, 1);
		maxProgressIndex = Math.max(maxProgressIndex, progressIndex);

		ResultInfo result = results.get(path);

		if (result != null) {
			int progress = (int) totalProgress;
			BDUtils.logToFirebase(BDFalxService.getReporter(), String.format(Locale.ENGLISH, "FalxScanningThread reqId %d, progressType %d, package %s, progress %d", requestId, 2, result.sPackage, progress));
			publishProgress(2, result.sPackage, progress, maxProgressIndex);
		}

		lastScannedFile = path;
		log(LogLevel.DEBUG, "scanProgress file=" + path + ", percent=" + percent + ", total=" + totalProgress);
	}

	@Override
	protected void onPostExecute(HashMap<String, ResultInfo> scanResults) {
		if (scanResults == null) {
			return;
		}

		if (callback != null) {
			BDUtils.logToFirebase(BDFalxService.getReporter(), String.format("Scan finished for requestId = %d", requestId));

			callback.ResponseScanFinished(new ArrayList<>(scanResults.values()));
			callback.startUpload();
		}
	}
}
