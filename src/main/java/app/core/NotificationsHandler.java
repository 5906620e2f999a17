/*
 * Callbacks for the scanner's user notifications: start, installed-without-internet, scan progress
 * and scan result, each given a Context.
 */
package app.core;

import android.content.Context;
import android.content.Intent;

public interface NotificationsHandler {
    void onStart(Context context);
    void showInstalledWithoutInternet(Context context);
    void showScanProgress(Context context, int progress);
    void showScanResult(Context context, Intent intent);
}
