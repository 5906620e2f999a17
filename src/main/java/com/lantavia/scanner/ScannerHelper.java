/*
 * Engine bookkeeping for FalxScanningTask: marks in the scanner preferences while an engine pass
 * runs (with the engine version), and reports a fall-back from the engine to the crash reporter.
 */
package com.lantavia.scanner;

import android.content.Context;
import android.content.SharedPreferences;

import com.bd.android.shared.BDUtils;
import com.bd.android.shared.crash.ICrashReporter;

public final class ScannerHelper {
    private static final String PREFS = "scanner_engine";

    private ScannerHelper() {
    }

    private static SharedPreferences prefs(Context context) {
        return context.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
    }

    public static void persistScanStarted(Context context, String coreVersion) {
        prefs(context).edit().putBoolean("scan_running", true).putString("core_version", coreVersion).apply();
    }

    public static void persistScanStopped(Context context) {
        prefs(context).edit().putBoolean("scan_running", false).apply();
    }

    public static void reportFallbackSync(Context context, String coreVersion, Throwable throwable, String fileHash, ICrashReporter reporter) {
        BDUtils.logToFirebase(reporter, "engine fallback: core " + coreVersion + ", file md5 " + fileHash);
        BDUtils.reportToFirebase(reporter, throwable);
    }
}
