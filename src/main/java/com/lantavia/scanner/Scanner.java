/*
 * The scanner's front: one instance per process, set up by initialize. Each scan request runs as
 * its own engine task (BDFalxService) and reports to the IResponseScan it was started with; on the
 * main thread, like the task's results. A request is refused with the licence's status code when
 * the licence does not let the engine start. The user's scanner settings (storage scanning,
 * sample upload, on-mount and on-install scanning) are kept in the scanner_settings preferences.
 */
package com.lantavia.scanner;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;

import com.bd.android.shared.BDUtils;
import com.bd.android.shared.crash.ICrashReporter;
import com.lantavia.scanner.server.BDFalxService;
import com.lantavia.scanner.server.ScanRequestParams;
import com.lantavia.scanner.server.TelemetryMetadataInterface;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.Map;

public class Scanner {
    private static Scanner instance;
    private static int lastRequestId = 0;

    private final Context context;
    private final SharedPreferences settings;
    private ILicenseActivator licenseActivator;
    private TelemetryMetadataInterface telemetryMetadata;
    private final Map<IResponseScan, CustomizableAsyncTask<?, ?, ?>> runningScans = new HashMap<>();

    private Scanner(Context context) {
        this.context = context;
        this.settings = context.getSharedPreferences("scanner_settings", Context.MODE_PRIVATE);
    }

    /**
     * Creates the instance on the first call; later calls keep it.
     */
    public static synchronized void initialize(Context context) {
        if (instance == null) {
            instance = new Scanner(context.getApplicationContext());
        }
    }

    /**
     * Set-up at application start with the licence check and the telemetry metadata source.
     */
    public static synchronized void initialize(Context context, ILicenseActivator licenseActivator,
                                               TelemetryMetadataInterface telemetryMetadata) {
        initialize(context);
        instance.licenseActivator = licenseActivator;
        instance.telemetryMetadata = telemetryMetadata;
    }

    public static synchronized Scanner getInstance() {
        return instance;
    }

    public Context getContext() {
        return context;
    }

    public ICrashReporter getCrashReporter() {
        return BDFalxService.getReporter();
    }

    public boolean hasStoragePermission() {
        return Utils.hasStoragePermission(context);
    }

    /**
     * On until the user turns it off: the dashboard asks for storage access before the first scan,
     * and the settings clear it while that access is missing.
     */
    public boolean getScanStorageStatus() {
        return settings.getBoolean("scan_storage", true);
    }

    public void setScanStorageStatus(boolean enabled) {
        settings.edit().putBoolean("scan_storage", enabled).apply();
    }

    public boolean getUploadStatus() {
        return settings.getBoolean("upload_apps", false);
    }

    public void setUploadStatus(boolean enabled) {
        settings.edit().putBoolean("upload_apps", enabled).apply();
    }

    public boolean GetOnMountScanStatus() {
        return settings.getBoolean("on_mount_scan", true);
    }

    public void SetOnMountScanStatus(boolean enabled) {
        settings.edit().putBoolean("on_mount_scan", enabled).apply();
    }

    public boolean GetOnInstallScanStatus() {
        return settings.getBoolean("on_install_scan", true);
    }

    /**
     * The roots of the shared storage that is mounted now; empty when none is.
     */
    public static Collection<String> getAllMountedPaths() {
        ArrayList<String> paths = new ArrayList<>();
        if (Utils.getMediaAccess() != 3) {
            paths.add(Environment.getExternalStorageDirectory().getPath());
        }
        return paths;
    }

    /**
     * Installed apps and the mounted storage.
     */
    public void ScanAll(IResponseScan response) {
        startScan(5, new String[0], response);
    }

    public void ScanAllPackages(IResponseScan response) {
        startScan(3, new String[0], response);
    }

    public void ScanStorage(IResponseScan response) {
        startScan(4, new String[0], response);
    }

    /**
     * Package names and paths (files or folders) together.
     */
    public void ScanPackages(ArrayList<String> packages, IResponseScan response) {
        startScan(6, packages.toArray(new String[0]), response);
    }

    public void ScanInstalledPackage(String packageName, IResponseScan response) {
        startScan(1, new String[]{packageName}, response);
    }

    public void scanDownloadedPackage(String filePath, IResponseScan response) {
        startScan(7, new String[]{filePath}, response);
    }

    /**
     * Cancels the scan started with this response. Its last report, the cancel verdict (-308),
     * still reaches the response.
     */
    public void StopScan(IResponseScan response) {
        CustomizableAsyncTask<?, ?, ?> task;
        synchronized (runningScans) {
            task = runningScans.remove(response);
        }
        if (task != null) {
            task.cancel(false);
        }
    }

    private void startScan(int scanType, String[] targets, IResponseScan response) {
        int licenseStatus = licenseActivator != null ? licenseActivator.CanStartSDK() : -1;
        if (licenseStatus != 0) {
            BDUtils.logDebugError("Scanner", "scan refused by the licence: " + licenseStatus);
            ResultInfo refused = new ResultInfo();
            refused.result = licenseStatus;
            ArrayList<ResultInfo> results = new ArrayList<>();
            results.add(refused);
            new Handler(Looper.getMainLooper()).post(() -> response.ResponseScanFinished(results));
            return;
        }

        int requestId;
        synchronized (Scanner.class) {
            requestId = ++lastRequestId;
        }
        String metadata = telemetryMetadata != null ? telemetryMetadata.getTelemetryMetadata() : null;
        ScanRequestParams params = new ScanRequestParams(0, scanType, requestId, metadata, BDUtils.DEBUG);
        IResponseScan client = new IResponseScan() {
            @Override
            public void ResponseScanFinished(ArrayList<ResultInfo> resultScan) {
                synchronized (runningScans) {
                    runningScans.remove(response);
                }
                response.ResponseScanFinished(resultScan);
            }

            @Override
            public void ResponseScanInProgress(int actionType, String packageAnalyzed, int progress) {
                response.ResponseScanInProgress(actionType, packageAnalyzed, progress);
            }

            @Override
            public void ResponseScanInProgress(int scannedCount, int toScanCount) {
                response.ResponseScanInProgress(scannedCount, toScanCount);
            }
        };
        synchronized (runningScans) {
            runningScans.put(response, BDFalxService.startScan(context, params, targets, client, getUploadStatus()));
        }
    }
}
