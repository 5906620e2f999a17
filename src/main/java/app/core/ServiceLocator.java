/*
 * Process-wide static registry for scanner dependencies. CommonUtils, NotificationsHandler and
 * ProgressNotifier must be injected through the setters before their getters are used, or the
 * getters throw NotInitializedException. ScanState, ThreatDatabase, ScanProgressState and
 * ScanPrefs are built lazily on first request. Every accessor is synchronized on the class, so
 * each lazy instance is created once.
 */
package app.core;

import android.content.Context;

import com.bd.android.shared.NotInitializedException;

import app.scanner.ScanCounter;
import app.scanner.ScanEventCallbacks;
import app.scanner.ScanListener;
import app.scanner.ScanProgress;

public class ServiceLocator {
    private static ScanListener commonUtils;
    private static NotificationsHandler notificationsUtils;
    private static ScanEventCallbacks reportUtils;

    private static ScanPrefs preferences;
    private static ScanCounter dbHelper;
    private static ScanProgress settings;
    private static ScanPrefs storage;

    public static synchronized ScanListener getCommonUtils() {
        if (commonUtils == null) {
            throw new NotInitializedException("CommonUtils interface not implemented");
        }
        return commonUtils;
    }

    /**
     * Only the context of the first call builds the instance; later calls ignore their context
     * argument.
     */
    public static synchronized ScanPrefs getStorage(Context ctx) {
        if (storage == null) {
            storage = new ScanPrefs(ctx);
        }
        return storage;
    }

    public static synchronized NotificationsHandler getNotificationsUtils() {
        if (notificationsUtils == null) {
            throw new NotInitializedException("NotificationsUtils interface not implemented");
        }
        return notificationsUtils;
    }

    public static synchronized ScanEventCallbacks getReportUtils() {
        if (reportUtils == null) {
            throw new NotInitializedException("ReportUtils interface not implemented");
        }
        return reportUtils;
    }

    public static synchronized ScanCounter getDbHelper(Context context) {
        if (dbHelper == null) {
            dbHelper = new ScanCounter(context);
        }
        return dbHelper;
    }

    public static synchronized ScanProgress getSettings() {
        if (settings == null) {
            settings = new ScanProgress();
        }
        return settings;
    }

    /**
     * This calls getCommonUtils, so it throws NotInitializedException if setCommonUtils has not
     * run yet. The migration check runs on every call while CommonUtils reports available, but
     * migrateOldPrefs returns at once after its first run has set its flag.
     */
    public static synchronized ScanPrefs getPreferences(Context context) {
        if (preferences == null) {
            preferences = new ScanPrefs(context);
        }

        if (getCommonUtils().isAvailable()) {
            preferences.migrateOldPrefs(context);
        }
        return preferences;
    }

    /**
     * The setters accept null, which puts the matching getter back into its throwing state.
     */
    public static synchronized void setCommonUtils(ScanListener utils) {
        commonUtils = utils;
    }

    public static synchronized void setNotificationsUtils(NotificationsHandler utils) {
        notificationsUtils = utils;
    }

    public static synchronized void setReportUtils(ScanEventCallbacks utils) {
        reportUtils = utils;
    }
}
