package com.bd.android.shared.crash;

/**
 * Receives breadcrumb lines and handled throwables for crash reporting.
 */
public interface ICrashReporter {
    void log(String message);

    void report(Throwable throwable);
}
