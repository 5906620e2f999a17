package com.bd.android.shared;

/**
 * Thrown by a manager whose getInstance is called before its initialize.
 */
public class NotInitializedException extends RuntimeException {
    public NotInitializedException(String message) {
        super(message);
    }

    /**
     * Sends a line of context to the crash reporter's log along with this exception.
     */
    public NotInitializedException andExtraLog(String extraLog) {
        BDUtils.logToFirebase(SharedUtils.getCrashReporter(), getMessage() + " (" + extraLog + ")");
        return this;
    }
}
