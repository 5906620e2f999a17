/*
 * Brings app services into their post-onboarding state in one call. Event tracking follows the
 * stored consent flag, steps guarded by isFirstLaunch run next, and the application is refreshed.
 * The result of the AppHelper installed-app check then chooses between ensuring the keep-alive
 * service and setting the third-party license status. Scanner uploads, the periodic event alarm,
 * initial setup and one-time reporting follow, and settings-manager flags keep repeat calls from
 * redoing the guarded steps.
 */
package app.onboarding;

import android.content.Context;
import android.os.Build;

import kotlin.jvm.internal.Intrinsics;

import com.bd.android.shared.LicenseActivator;
import com.bd.android.shared.SharedUtils;
import com.lantavia.antivirus.AppHelper;
import com.lantavia.antivirus.AppServices;
import com.lantavia.antivirus.BDApplication;
import com.lantavia.antivirus.KeepAliveStartingWorker;
import com.lantavia.antivirus.ec.EcUtils;
import com.lantavia.antivirus.ec.EventTracker;
import com.lantavia.scanner.Scanner;

import androidx.work.OneTimeWorkRequest;
import androidx.work.WorkManager;

public final class OnboardingUtils {
    public static final void setUpOnboarding(Context context) {
        Intrinsics.checkNotNullParameter(context, "context");
        AppServices.getEcManager().setTrackingEnabled(
                AppServices.getPreferences().isEulaAcceptedAndVerified());

        // The configured event and the saved version are recorded together, and only while the
        // first-launch flag is set.
        if (AppServices.getPreferences().isNewInstall()) {
            AppServices.getEcManager().trackProductConfigured();

            SharedUtils.saveRunningAppVersion(context);
        }

        BDApplication.Companion.refresh();

        boolean hasBms = AppHelper.isSecurityAppInstalled();
        if (hasBms) {
            SharedUtils.getCrashReporter().log("OnboardingUtils - checkBMSLicense()");
            AppHelper.ensureKeepAliveService(context);
        } else {
            LicenseActivator.getInstance().setThirdPartyLicenseStatus(true);
        }

        Scanner.getInstance().setUploadStatus(true);

        // enqueue the keep-alive worker once, unless it is already enqueued
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O && !AppHelper.isThirdPartyLicensed()) {
            if (!KeepAliveStartingWorker.isRunning(context)) {
                OneTimeWorkRequest request = KeepAliveStartingWorker.createWorkRequest();
                SharedUtils.getCrashReporter().log("OnboardingUtils - enqueue KeepAliveStartingWorker");
                WorkManager.getInstance(context).enqueue(request);
            }
        }

        EventTracker.Companion.getInstance().schedulePeriodicAlarm();

        if (!AppServices.getPreferences().isInitialSettingsTracked()) {
            EcUtils.initialSetup();
        }

        EcUtils.reportOnceIfNeeded();
    }
}
