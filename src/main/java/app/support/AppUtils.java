package app.support;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;

import java.util.Calendar;

import com.lantavia.antivirus.BDApplication;

/** App-wide helpers. */
public final class AppUtils {
    private AppUtils() {
    }

    /** The installed version name, or "" when the package cannot be read. */
    public static String getAppVersionName() {
        Context context = BDApplication.instance;
        try {
            String name = context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionName;
            return name != null ? name : "";
        } catch (PackageManager.NameNotFoundException e) {
            return "";
        }
    }

    /** Whether the two instants fall on the same calendar day in the device's time zone. */
    public static boolean isSameDay(long firstMillis, long secondMillis) {
        Calendar first = Calendar.getInstance();
        first.setTimeInMillis(firstMillis);
        Calendar second = Calendar.getInstance();
        second.setTimeInMillis(secondMillis);
        return first.get(Calendar.YEAR) == second.get(Calendar.YEAR)
                && first.get(Calendar.DAY_OF_YEAR) == second.get(Calendar.DAY_OF_YEAR);
    }

    /**
     * Opens the store page of the package named by packageNameRes, with the query parameters of
     * paramsRes appended: the store app when one is installed, else the web page.
     */
    public static void openPlayStore(Context context, int packageNameRes, int paramsRes) {
        if (context == null) {
            return;
        }
        String details = "details?id=" + context.getString(packageNameRes) + context.getString(paramsRes);
        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("market://" + details));
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        if (intent.resolveActivity(context.getPackageManager()) == null) {
            intent.setData(Uri.parse("https://play.google.com/store/apps/" + details));
            if (intent.resolveActivity(context.getPackageManager()) == null) {
                return;
            }
        }
        context.startActivity(intent);
    }
}
