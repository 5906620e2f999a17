/*
 * Checks the store for an app update and, when the rules allow, shows the update dialog and
 * reports download state. checkDelayedUpdate runs a full check at most once per 24 hours and only
 * records the status when an update is already downloaded (11). checkForUpdates and
 * checkForInAppUpdate fetch update info and start the flow for the given update type. Every entry
 * point replaces the shared static updateManager, which the flow callback, the listener
 * registration and getUpdateManager all read. Install state changes reach the report manager
 * through installStateListener as a status code and, while downloading, a 0-100 progress value.
 */
package app.startup;

import android.app.Activity;

import bm.t_2;

import com.lantavia.antivirus.AppServices;
import com.lantavia.antivirus.ec.EventTracker;
import com.google.android.play.core.install.InstallState;

import java.util.concurrent.TimeUnit;

import kl.k0_2;

import oo.Clock;

public final class InAppUpdate {
    /**
     * Overwritten by each entry point; callbacks read it when they run, so they use the latest
     * manager, not necessarily the one that fetched the info.
     */
    private static lg.b_2 updateManager;

    /**
     * A single listener instance, so every registration passes the same object.
     */
    private static final og.b_2 installStateListener = state -> onInstallStateChanged(state);

    public static final void checkForUpdates(Activity activity) {
        t_2.e(activity, "activity");
        // Passes 0 as the update type; checkForInAppUpdate uses it both to test whether the update
        // is allowed and to build the flow options.
        checkForInAppUpdate(activity, 0);
    }

    public static final void checkDelayedUpdate(final Activity activity) {
        t_2.e(activity, "activity");
        long now = Clock.currentTimeMillis();
        long lastInAppUpdateCheck = AppServices.getSettingsManager().getLastInAppUpdateCheck();
        // Example: last check at 0 and now at 90,000,000 ms gives a gap of 25 hours, so the check
        // below goes ahead.
        long msSinceLastUpdateCheck = now - lastInAppUpdateCheck;
        updateManager = lg.c_2.a(activity);

        final am.l_2 invokeAppUpdate = (am.l_2<lg.a_2, k0_2>) appUpdateInfo -> {
            if (appUpdateInfo.c() == 11) { // update already downloaded
                AppServices.getReportManager().setInstallStatus(11);
            } else if (TimeUnit.MILLISECONDS.toHours(msSinceLastUpdateCheck) >= 24) {
                // The timestamp is saved before checking, so the next 24-hour window starts even
                // when no update turns out to be available.
                AppServices.getSettingsManager().setLastInAppUpdateCheck(now);
                checkForUpdates(activity);
            }
            return k0_2.a;
        };

        // The callback runs only when the update info arrives; if the request fails, nothing is
        // recorded and the timestamp stays unchanged.
        bf.l_2 appUpdateInfoTask = updateManager != null ? updateManager.b() : null;
        if (appUpdateInfoTask != null) {
            appUpdateInfoTask.f((appUpdateInfo) -> {
                invokeAppUpdate.invoke(appUpdateInfo);
            });
        }
    }

    public static final void checkForInAppUpdate(final Activity activity, final int updateType) {
        t_2.e(activity, "activity");

        updateManager = lg.c_2.a(activity);

        // Returns at the first rule that fails: an update must be available (2), allowed for
        // updateType, and released at least the configured number of days ago.
        final am.l_2 startUpdateFlow = (am.l_2<lg.a_2, k0_2>) appUpdateInfo -> {
            try {
                // check if there is an update
                if (appUpdateInfo.f() != 2) {
                    return k0_2.a;
                }
                // check if update is allowed
                if (!appUpdateInfo.d(updateType)) {
                    return k0_2.a;
                }
                int daysUntilRequestInAppUpdate = LoginStateHelper.getConfig().getInt("days_until_request_in_app_update");
                Integer daysSinceRelease = appUpdateInfo.b();
                // A missing day count becomes -1, so it fails any configured threshold of 0 or
                // more.
                int availableVersionDaysSinceRelease = daysSinceRelease != null ? daysSinceRelease.intValue() : -1;
                // check if the update has been available long enough
                if (availableVersionDaysSinceRelease < daysUntilRequestInAppUpdate) {
                    return k0_2.a;
                }

                // listener for download progress
                lg.b_2 listenerManager = updateManager;
                if (listenerManager != null) {
                    // The listener is registered before the dialog opens, so progress from the
                    // download the dialog starts is reported.
                    listenerManager.d(installStateListener);
                }
                // track in app update shown
                EventTracker.Companion.getInstance().trackVisualElement("in_app_update", "-", "shown");
                // display update dialog
                lg.b_2 flowManager = updateManager;
                if (flowManager != null) {
                    flowManager.c(appUpdateInfo,
                            activity,
                            lg.d_2.d(updateType).a(),
                            873283);
                }
            } catch (Throwable e) {
                // Rethrows the throwable unchanged, so a checked exception passes through without
                // wrapping.
                throw sneakyThrow(e);
            }

            return k0_2.a;
        };

        // this task completes once the check for update is done
        bf.l_2 appUpdateInfoTask = updateManager != null ? updateManager.b() : null;

        if (appUpdateInfoTask != null) {
            appUpdateInfoTask.f((appUpdateInfo) -> {
                startUpdateFlow.invoke(appUpdateInfo);
            });
        }
    }

    public static final lg.b_2 getUpdateManager() {
        return updateManager;
    }

    private static final void onInstallStateChanged(InstallState state) {

        t_2.e(state, "state");

        // Progress is computed only while downloading (2), but the status below is published for
        // every state.
        if (state.c() == 2) { //downloading
            // calculate download progress
            int progress = (int) (100 * ((double) state.a() / state.e()));
            AppServices.getReportManager().setDownloadProgress(progress);
        }

        // publish the latest install state
        AppServices.getReportManager().setInstallStatus(state.c());
    }

    // rethrows the given throwable unchanged, checked or not
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        throw (T) thrown;
    }

}
