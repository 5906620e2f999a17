/*
 * Forwards log lines and throwables to a crash reporter when one is given. Both methods are
 * synchronized on the class and do nothing when the reporter is null.
 */
package crashreport;

import com.bd.android.shared.crash.ICrashReporter;

public class CrashLogger {
    public static synchronized void logMessage(ICrashReporter crashReportInstance, String message) {
        if (crashReportInstance != null) {
            crashReportInstance.log(message);
        }
    }

    public static synchronized void reportException(ICrashReporter crashReportInstance, Throwable t, String message) {
        if (crashReportInstance != null) {
            crashReportInstance.report(t);
        }
    }
}
