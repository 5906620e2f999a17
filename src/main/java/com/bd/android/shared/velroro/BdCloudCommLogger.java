package com.bd.android.shared.velroro;

import android.util.Log;

import com.bd.android.shared.BDUtils;
import com.bd.android.shared.logging.FileLogging;

/**
 * Logs cloud traffic (payloads and answers, which may carry private data) only while verbose
 * logging is on: to the system log and to the file log.
 */
final class BdCloudCommLogger {
    private BdCloudCommLogger() {
    }

    static void logToFileInPrivateZone(int level, String tag, String message) {
        if (!BDUtils.isVerboseLoggingEnabled()) {
            return;
        }
        Log.println(level, tag, message);
        FileLogging.logToFileExt(tag, message);
    }
}
