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

import scanner.CommonUtils;
import scanner.ProgressNotifier;
import scanner.ScanState;
import scanner.ScanStateImpl;
import scanner.ScanProgressState;
import scanner.ThreatDatabase;

public class ServiceLocator {
    private static CommonUtils commonUtils;
    private static NotificationsHandler notificationsUtils;
    private static ProgressNotifier reportUtils;

    private static ScanPrefs preferences;
    private static ThreatDatabase dbHelper;
    private static ScanProgressState settings;
    private static ScanState storage;

    public static synchronized CommonUtils getCommonUtils() {
        if (commonUtils == null) {
            throw new NotInitializedException("CommonUtils interface not implemented");
        }
        return commonUtils;
    }

    /**
     * Only the context of the first call builds the instance; later calls ignore their context
     * argument.
     */
    public static synchronized ScanState getStorage(Context ctx) {
        if (storage == null) {
            storage = new ScanStateImpl(ctx);
        }
        return storage;
    }

    public static synchronized NotificationsHandler getNotificationsUtils() {
        if (notificationsUtils == null) {
            throw new NotInitializedException("NotificationsUtils interface not implemented");
        }
        return notificationsUtils;
    }

    public static synchronized ProgressNotifier getReportUtils() {
        if (reportUtils == null) {
            throw new NotInitializedException("ReportUtils interface not implemented");
        }
        return reportUtils;
    }

    public static synchronized ThreatDatabase getDbHelper(Context context) {
        if (dbHelper == null) {
            dbHelper = new ThreatDatabase(context);
        }
        return dbHelper;
    }

    public static synchronized ScanProgressState getSettings() {
        if (settings == null) {
            settings = new ScanProgressState();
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
    public static synchronized void setCommonUtils(CommonUtils utils) {
        commonUtils = utils;
    }

    public static synchronized void setNotificationsUtils(NotificationsHandler utils) {
        notificationsUtils = utils;
    }

    public static synchronized void setReportUtils(ProgressNotifier utils) {
        reportUtils = utils;
    }
}
