/*
 * Hands one crash reporter to three components by calling each one's static setter. The context
 * argument is not used.
 */
package crashreport;

import android.content.Context;

import com.bd.android.shared.crash.ICrashReporter;
import com.lantavia.antimalware.falx.caching.CacheLogsUploadWorker;
import com.lantavia.antimalware.falx.events.FalxEvents;
import com.lantavia.scanner.server.BDFalxService;

public class CrashReportSetup {
    public static void attachCrashReporter(Context context, ICrashReporter crashReporter) {
        CacheLogsUploadWorker.setCrashReporter(crashReporter);

        FalxEvents.setCrashReporter(crashReporter);

        BDFalxService.setCrashReporter(crashReporter);
    }
}
