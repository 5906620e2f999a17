/*
 * Rechecks license state on a repeating alarm. scheduleCheck sets an inexact alarm that broadcasts
 * CHECK_BMS to this receiver, and onReceive posts checkLicense to the main looper with the
 * application context. When BMS is installed, the keep-alive service is ensured; otherwise the
 * third-party license status follows whether the EULA was accepted.
 */
package com.lantavia.antivirus.receivers;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;

import app.features.HighPriorityNotifier;

import com.bd.android.shared.LicenseActivator;
import com.bd.android.shared.SharedUtils;
import com.lantavia.antivirus.AppHelper;
import com.lantavia.antivirus.AppServices;

public class CheckBmsReceiver extends BroadcastReceiver {
    /**
     * Static bridge that lets the posted Runnable call the private checkLicense.
     */
    static void runLicenseCheck(CheckBmsReceiver self, Context context) {
        self.checkLicense(context);
    }

    private void checkLicense(Context context) {
        if (context == null) {
            return;
        }
        LicenseActivator la = LicenseActivator.getInstance();
        if (AppHelper.isSecurityAppInstalled()) {
            SharedUtils.getCrashReporter().log("CheckBmsReceiver - checkBMSLicense()");
            AppHelper.ensureKeepAliveService(context);
        } else {
            la.setThirdPartyLicenseStatus(AppServices.getPreferences().isEulaAccepted());
        }
    }

    public static void scheduleCheck(Context context) {
        AlarmManager am = (AlarmManager) context.getSystemService("alarm");
        Intent intent = new Intent(context, (Class<?>) CheckBmsReceiver.class).setAction("com.lantavia.antivirus.action.CHECK_BMS");
        PendingIntent pending = PendingIntent.getBroadcast(context, 0, intent, HighPriorityNotifier.INSTANCE.getPendingFlagsLegacy());
        // First fires about one second from now, then repeats roughly every 28800000 ms, which is
        // 8 hours.
        am.setInexactRepeating(1, System.currentTimeMillis() + 1000, 28800000L, pending);
    }

    @Override // android.content.BroadcastReceiver
    public void onReceive(final Context context, Intent intent) {
        if (intent == null || context == null) {
            return;
        }
        new Handler(context.getMainLooper()).post(new Runnable() {
            @Override // java.lang.Runnable
            public void run() {
                CheckBmsReceiver.runLicenseCheck(CheckBmsReceiver.this, context.getApplicationContext());
            }
        });
    }
}
