/*
 * Process-wide helpers backed by one private preferences file and by the application context saved
 * by init. They cover version-change detection, the EULA flag, package lookups, HTTP status
 * checks, toasts and a crash reporter that writes to the log. Every preference read or write goes
 * through getPrefs, so calling one before init throws a NullPointerException.
 */
package com.bd.android.shared;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.view.LayoutInflater;
import android.widget.Toast;

import com.bd.android.shared.crash.ICrashReporter;
import com.bd.android.shared.databinding.ToastCustomBinding;

/**
 * Helpers shared by the app's modules: the app-version status, the EULA flag, installed-package
 * checks, toasts and the crash reporter. init must run first, from the Application.
 */
public final class SharedUtils {
    private static final String PREFS = "bd_shared_prefs";
    private static final String PREF_EULA_ACCEPTED = "eula_accepted";
    private static final String PREF_APP_VERSION = "running_app_version";

    /**
     * This is the application context, not an activity, so keeping it in a static field holds no
     * screen in memory.
     */
    private static Context appContext;

    /**
     * Writes breadcrumbs and handled throwables to the log.
     */
    private static final ICrashReporter crashReporter = new ICrashReporter() {
        @Override
        public void log(String message) {
            // Breadcrumbs go to the log at info level and throwables at error level under the
            // CrashReporter tag; nothing is sent elsewhere.
            Log.i("CrashReporter", message);
        }

        @Override
        public void report(Throwable throwable) {
            Log.e("CrashReporter", "reported", throwable);
        }
    };

    private SharedUtils() {
    }

    public static void init(Context context) {
        appContext = context.getApplicationContext();
    }

    static SharedPreferences getPrefs() {
        return appContext.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
    }

    public static ICrashReporter getCrashReporter() {
        return crashReporter;
    }

    public static boolean getEulaAccepted() {
        return getPrefs().getBoolean(PREF_EULA_ACCEPTED, false);
    }

    public static void setEulaAccepted(boolean accepted) {
        getPrefs().edit().putBoolean(PREF_EULA_ACCEPTED, accepted).apply();
    }

    /**
     * 1 on a new install (no version saved yet), 2 after an update (an older version saved), 0
     * when the saved version is the running one.
     */
    public static int getAppVersionStatus(Context context) {
        // -1 marks that no version was saved. For example, saved 41 and running 42 gives 2, and
        // saved 42 and running 42 gives 0. A downgrade from 43 also gives 0, because only a lower
        // saved value counts as an update.
        long saved = getPrefs().getLong(PREF_APP_VERSION, -1L);
        if (saved == -1L) {
            return 1;
        }
        return saved < getVersionCode(context) ? 2 : 0;
    }

    public static void saveRunningAppVersion(Context context) {
        // Call this after reading getAppVersionStatus: once the running version is saved, the
        // status reads 0 until the next update, and isFirstInstall turns false.
        getPrefs().edit().putLong(PREF_APP_VERSION, getVersionCode(context)).apply();
    }

    public static boolean isFirstInstall(Context context) {
        return getAppVersionStatus(context) == 1;
    }

    private static long getVersionCode(Context context) {
        try {
            PackageInfo info = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
            return info.getLongVersionCode();
        } catch (PackageManager.NameNotFoundException e) {
            // An unknown own package yields 0, which makes getAppVersionStatus report 0 for any
            // saved version of 0 or more.
            return 0L;
        }
    }

    public static boolean isAppInstalled(Context context, String packageName) {
        try {
            context.getPackageManager().getPackageInfo(packageName, 0);
            return true;
        } catch (PackageManager.NameNotFoundException e) {
            return false;
        }
    }

    public static boolean isSystemApp(Context context, String packageName) {
        try {
            ApplicationInfo info = context.getPackageManager().getApplicationInfo(packageName, 0);
            return (info.flags & ApplicationInfo.FLAG_SYSTEM) != 0;
        } catch (PackageManager.NameNotFoundException e) {
            return false;
        }
    }

    public static boolean isHttpCodeSuccess(int code) {
        // Only 2xx counts: 204 is true, 304 is false, and a negative local code such as -1 is
        // false.
        return code >= 200 && code < 300;
    }

    /**
     * styled shows the text in the custom toast layout; otherwise a plain toast is shown.
     */
    public static void makeToast(Context context, String text, boolean isLong, boolean styled) {
        int duration = isLong ? Toast.LENGTH_LONG : Toast.LENGTH_SHORT;
        if (!styled) {
            Toast.makeText(context, text, duration).show();
            return;
        }
        ToastCustomBinding binding = ToastCustomBinding.inflate(LayoutInflater.from(context));
        binding.ToastText.setText(text);
        Toast toast = new Toast(context);
        toast.setView(binding.getRoot());
        toast.setDuration(duration);
        toast.show();
    }

    public static void showToastOnUIThread(Context context, String text, boolean isLong, boolean styled) {
        if (context != null) {
            // Posting to the main looper lets a background thread show a toast; a null context is
            // dropped without a toast.
            new Handler(Looper.getMainLooper()).post(() -> makeToast(context, text, isLong, styled));
        }
    }
}
