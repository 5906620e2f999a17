package app.scanner;

import android.content.Context;

import com.bd.android.shared.WorkManagerUtilsKt;

import androidx.work.multiprocess.RemoteWorkManager;

import app.core.PackageUtilsKt;
import app.core.ScanPrefs;
import app.scan.db.MalwareEntry;
import app.security.ScanComponents;
import time.Clock;

import java.util.Arrays;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

/**
 * Helper class for threats related tasks.
 */
public final class ThreatUtils {

    /**
     * Threat categories mapped to the threat name fragments that belong to them.
     */
    public static final Map<String, List<String>> THREAT_CATEGORIES;

    static {
        // Insertion order is the match order in classifyThreat, and the first matching fragment
        // wins. For example, "Riskware.TestKey" becomes "untrusted", not "pua".
        Map<String, List<String>> categories = new LinkedHashMap<>();
        categories.put("untrusted", Collections.singletonList("testkey"));
        categories.put("pua", Collections.singletonList("riskware"));
        categories.put("monitor", Collections.singletonList("monitor"));
        categories.put("adware", Collections.singletonList("adware"));
        categories.put("untrusted", Collections.singletonList("testkey"));
        categories.put("hidden", Collections.singletonList("hiddenapp"));
        categories.put("coinminer", Collections.singletonList("coinminer"));
        categories.put("banker", Arrays.asList("banker", "marcher"));
        categories.put("obfuscated", Arrays.asList("obfus", "packmal"));
        categories.put("ransomware", Arrays.asList("slocker", "torec", "ransom", "koler"));
        // The empty list never matches, so "malicious" is reached only through the fallback in
        // classifyThreat.
        categories.put("malicious", Collections.emptyList());

        THREAT_CATEGORIES = Collections.unmodifiableMap(categories);
    }

    /**
     * Cancels the notification with id 1200.
     */
    public static void requestScan(Context context) {
        PackageUtilsKt.cancelNotification(1200, context);
    }

    /**
     * Obtains the application display name for a package.
     *
     * @param packageName the package name of the application
     * @return a String representing the human-readable name of the app
     */
    public static String getAppDisplayName(String packageName) {return AppManager.getInstance().getAppPrettyName(packageName);}

    /**
     * Combines the status codes 1, 8, 2 and 4 found in the given entries into a set of flags.
     *
     * @param entries the list of entries to be counted
     * @return the flags of the detected statuses
     */
    public static int computeDetectionFlags(final List<MalwareEntry> entries) {

        // These flags tells the status code that was found before in the array.
        boolean foundDetection = false;
        boolean foundSystem = false;

        boolean foundDelayed = false;
        boolean foundCorrupt = false;

        // An empty list, or one whose entries all lack path, name and package, yields 0. A null
        // list throws NullPointerException.
        int detectionFlags = 0;

        // The else-if chain lets each entry add at most one bit, and codes other than 1, 8, 2 and
        // 4 add nothing. Example: codes 2, 1, 2 give 3.
        for (MalwareEntry entry : entries) {
            // Skip entries without path, name and package
            if (entry.filePath == null && entry.appName == null && entry.packageName == null) {
                continue;
            }

            // Each status code is added only once
            if (!foundDetection && entry.statusCode == 1) {
                foundDetection = true;
                detectionFlags |= 1;
            } else if (!foundSystem && entry.statusCode == 8) {
                foundSystem = true;
                detectionFlags |= 8;
            } else if (!foundDelayed && entry.statusCode == 2) {
                foundDelayed = true;
                detectionFlags |= 2;
            } else if (!foundCorrupt && entry.statusCode == 4) {
                foundCorrupt = true;
                detectionFlags |= 4;
            }
        }

        return detectionFlags;
    }

    /**
     * Computes the threat category
     *
     * @param threatName the name of the threat
     * @return the category in which the threat was classified
     */
    public static String classifyThreat(final String threatName) {
        // Locale.ENGLISH keeps the lowercasing independent of the device locale. A null name
        // throws NullPointerException.
        final String lowerCaseThreat = threatName.toLowerCase(Locale.ENGLISH);

        for (Map.Entry<String, List<String>> categoryEntry : THREAT_CATEGORIES.entrySet()) {
            for (String nameSnippet : categoryEntry.getValue()) {
                // This is a substring match, so "Android.Banker.A" gives "banker".
                if (lowerCaseThreat.contains(nameSnippet)) {
                    return categoryEntry.getKey();
                }
            }
        }

        return "malicious";
    }

    /**
     * Extracts the file name from a file path
     *
     * @param filePath the target threat full path as string
     * @return the last token found after the last filesystem separator
     */
    public static String getFileName(String filePath) {
        String fileName = "";
        // Only '/' counts as a separator. "/sdcard/a.apk" gives "a.apk", while a path without '/'
        // or one ending in '/' gives "".
        final int slash = filePath.lastIndexOf("/");
        if (-1 != slash)
            fileName = filePath.substring(slash + 1);
        return fileName;
    }

    /**
     * Determines the scan result flag that should take priority in a given set of flags.
     *
     * @param actions the flags of the action results
     * @return the value of the flag that should take priority over the other flags
     */
    public static int getPrimaryFlag(int actions) {
        // Priority is 1, then 8, then 2, then 4. Example: 14 (8|4|2) gives 8.
        if ((actions & 1) != 0) {
            return 1;
        } else if ((actions & 8) != 0) {
            return 8;
        } else if ((actions & 2) != 0) {
            return 2;
        } else if ((actions & 4) != 0) {
            return 4;
        }

        // With none of those bits set, the input comes back unchanged, e.g. 0 or 16.
        return actions;
    }

    /**
     * Gets the time elapsed since the last scan as a textual message.
     *
     * @param context the caller's context
     *
     * @return A message about the last scan
     */
    public static String getLastScanText(Context context) {
        ScanPrefs scanPreferences = ScanComponents.getScanPreferences(context);
        final long lastScanTime = scanPreferences.getLastScanTimestamp();
        long current = Clock.now();

        long ltime_elapsed = current - lastScanTime;
        String pMsg = null;
        // A zero timestamp, or one not in the past, counts as no scan.
        if ((0 != lastScanTime) && (current > lastScanTime)) {
            if (ltime_elapsed < 3600 * 1000) { //less than 1 hour - minutes string
                // Values are rounded, so 90 s reads as 2 minutes and anything under 90 s as one
                // minute.
                int mins = Math.round((float) ltime_elapsed / (60 * 1000));
                if (mins > 1) {
                    pMsg = context.getString(StringIds.MINUTES_AGO, mins);
                } else {
                    pMsg = context.getString(StringIds.ONE_MINUTE_AGO);
                }
            }
            // The ranges are contiguous and disjoint, so exactly one branch sets the message.
            // Rounding can reach the next unit: 23 h 45 min reads as 24 hours.
            if (ltime_elapsed >= 3600 * 1000 && ltime_elapsed < 24 * 3600 * 1000L) { //less than 1 day - hours string
                int hours = Math.round((float) ltime_elapsed / (3600 * 1000));
                if (hours > 1) {
                    pMsg = context.getString(StringIds.HOURS_AGO, hours);
                } else {
                    pMsg = context.getString(StringIds.ONE_HOUR_AGO);
                }
            }
            if (ltime_elapsed >= 24 * 3600 * 1000 && ltime_elapsed < 7 * 24 * 3600 * 1000L) { // less than 1 week - days string
                int days = Math.round((float) ltime_elapsed / (24 * 3600 * 1000));
                if (days > 1) {
                    pMsg = context.getString(StringIds.DAYS_AGO, days);
                } else {
                    pMsg = context.getString(StringIds.ONE_DAY_AGO);
                }
            }
            if (ltime_elapsed >= 7 * 24 * 3600 * 1000 && ltime_elapsed < 4 * 7 * 24 * 3600 * 1000L) { // less than 4 weeks - weeks string
                int weeks = Math.round((float) ltime_elapsed / (7 * 24 * 3600 * 1000));
                if (weeks > 1) {
                    pMsg = context.getString(StringIds.WEEKS_AGO, weeks);
                } else {
                    pMsg = context.getString(StringIds.ONE_WEEK_AGO);
                }
            }
            // Four weeks is 2,419,200,000 ms, above Integer.MAX_VALUE, so the L literal is
            // required. A month here is 28 days, so 45 days reads as 2 months.
            if (ltime_elapsed >= 4 * 7 * 24 * 3600 * 1000L) { // 4 weeks or more - months string
                int months = Math.round((float) ltime_elapsed / (4 * 7 * 24 * 3600 * 1000L));
                if (months > 1) {
                    pMsg = context.getString(StringIds.MONTHS_AGO, months);
                } else {
                    pMsg = context.getString(StringIds.ONE_MONTH_AGO);
                }
            }
        } else { //the scan did not take place
            pMsg = context.getString(StringIds.NO_SCAN);
        }
        return pMsg;
    }

    public static boolean isBackgroundScanScheduled(Context context) {
        return ScanBackgroundUtils.hasRunningWorkers(context);
    }

    public static void setRealtimeProtection(Context context, boolean enabled) {
        ScanComponents.getRealtimeSettings(context).setOnInstallSuccess(enabled);
        // The setting is stored before notification 1202 is cancelled or the disable handler runs.
        if(enabled) {
            PackageUtilsKt.cancelNotification(1202, context);
        } else {
            ScanComponents.getRealtimeHandler().showInstalledWithoutInternet(context);
        }
    }

    public static void cancelBackgroundScan(Context context) {
        RemoteWorkManager wmInstance = WorkManagerUtilsKt.getSafeRemoteWMInstance(context);
        // Uses the same tag that ScanManager.scheduleBackgroundScan attaches to its request.
        wmInstance.cancelAllWorkByTag("scan_background_worker_tag");

    }
}
