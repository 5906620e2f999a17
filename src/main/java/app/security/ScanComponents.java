/*
 * Hands the scan chain's parts to the screens and helpers that use them: the on-demand scan
 * mediator (ScanManager), the scan preferences and counters, the scan-state holder and the
 * callbacks registered in app.core.ServiceLocator.
 */
package app.security;

import android.content.Context;

import app.core.NotificationsHandler;
import app.core.ScanPrefs;
import app.core.ServiceLocator;
import app.scanner.ScanCounter;
import app.scanner.ScanEventCallbacks;
import app.scanner.ScanListener;
import app.scanner.ScanManager;
import app.scanner.ScanProgress;

public final class ScanComponents {

    private ScanComponents() {
    }

    public static ScanManager getMalwareDataSource(Context context) {
        return new ScanManager(context);
    }

    public static ScanPrefs getScanPreferences(Context context) {
        return ServiceLocator.getPreferences(context);
    }

    /**
     * The same preferences, read for the scan totals (getScansTotal, getSeenScansTotal,
     * addSeenScans) and first-scan state.
     */
    public static ScanPrefs getScanStats(Context context) {
        return ServiceLocator.getPreferences(context);
    }

    /**
     * The scan counter: getCount() is the observable number of scans.
     */
    public static ScanCounter getScanTotalsRepository(Context context) {
        return ServiceLocator.getDbHelper(context);
    }

    /**
     * Holds the realtime (on-install) protection state, setOnInstallSuccess / isOnInstallSuccess.
     */
    public static ScanPrefs getRealtimeSettings(Context context) {
        return ServiceLocator.getStorage(context);
    }

    public static NotificationsHandler getRealtimeHandler() {
        return ServiceLocator.getNotificationsUtils();
    }

    public static ScanListener getScanListener() {
        return ServiceLocator.getCommonUtils();
    }

    public static ScanEventCallbacks getScanEventCallbacks() {
        return ServiceLocator.getReportUtils();
    }

    public static ScanProgress getScanProgress() {
        return ServiceLocator.getSettings();
    }
}
