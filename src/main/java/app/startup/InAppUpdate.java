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

import kotlin.jvm.internal.Intrinsics;

import com.lantavia.antivirus.AppServices;
import com.lantavia.antivirus.ec.EventTracker;
import com.google.android.gms.tasks.Task;
import com.google.android.play.core.appupdate.AppUpdateInfo;
import com.google.android.play.core.appupdate.AppUpdateManager;
import com.google.android.play.core.appupdate.AppUpdateManagerFactory;
import com.google.android.play.core.appupdate.AppUpdateOptions;
import com.google.android.play.core.install.InstallState;
import com.google.android.play.core.install.InstallStateUpdatedListener;
import com.google.firebase.remoteconfig.FirebaseRemoteConfig;

import java.util.concurrent.TimeUnit;

import kotlin.Unit;
import kotlin.jvm.functions.Function1;

import time.Clock;

public final class InAppUpdate {
    /**
     * Overwritten by each entry point; callbacks read it when they run, so they use the latest
     * manager, not necessarily the one that fetched the info.
     */
    private static AppUpdateManager updateManager;

    /**
     * A single listener instance, so every registration passes the same object.
     */
    private static final InstallStateUpdatedListener installStateListener = state -> onInstallStateChanged(state);

    /**
     * The manager that installStateListener is currently registered on, if any.
     */
    private static AppUpdateManager listenerRegisteredManager;

    public static final void checkForUpdates(Activity activity) {
        Intrinsics.checkNotNullParameter(activity, "activity");
        // Passes 0 as the update type; checkForInAppUpdate uses it both to test whether the update
        // is allowed and to build the flow options.
        checkForInAppUpdate(activity, 0);
    }

    public static final void checkDelayedUpdate(final Activity activity) {
        Intrinsics.checkNotNullParameter(activity, "activity");
        long now = Clock.currentTimeMillis();
        long lastInAppUpdateCheck = AppServices.getPreferences().getLastInAppUpdateCheck();
        // Example: last check at 0 and now at 90,000,000 ms gives a gap of 25 hours, so the check
        // below goes ahead.
        long msSinceLastUpdateCheck = now - lastInAppUpdateCheck;
        updateManager = AppUpdateManagerFactory.create(activity);

        final Function1<AppUpdateInfo, Unit> invokeAppUpdate = (Function1<AppUpdateInfo, Unit>) appUpdateInfo -> {
            if (appUpdateInfo.installStatus() == 11) { // update already downloaded
                AppServices.getInAppUpdateState().updateState(11);
            } else if (TimeUnit.MILLISECONDS.toHours(msSinceLastUpdateCheck) >= 24) {
                // The timestamp is saved before checking, so the next 24-hour window starts even
                // when no update turns out to be available.
                AppServices.getPreferences().setLastInAppUpdateCheck(now);
                checkForUpdates(activity);
            }
            return Unit.INSTANCE;
        };

        // The callback runs only when the update info arrives; if the request fails, nothing is
        // recorded and the timestamp stays unchanged.
        Task<AppUpdateInfo> appUpdateInfoTask = updateManager != null ? updateManager.getAppUpdateInfo() : null;
        if (appUpdateInfoTask != null) {
            appUpdateInfoTask.addOnSuccessListener((appUpdateInfo) -> {
                invokeAppUpdate.invoke(appUpdateInfo);
            });
        }
    }

    public static final void checkForInAppUpdate(final Activity activity, final int updateType) {
        Intrinsics.checkNotNullParameter(activity, "activity");

        updateManager = AppUpdateManagerFactory.create(activity);

        // Returns at the first rule that fails: an update must be available (2), allowed for
        // updateType, and released at least the configured number of days ago.
        final Function1<AppUpdateInfo, Unit> startUpdateFlow = (Function1<AppUpdateInfo, Unit>) appUpdateInfo -> {
            try {
                // check if there is an update
                if (appUpdateInfo.updateAvailability() != 2) {
                    return Unit.INSTANCE;
                }
                // check if update is allowed
                if (!appUpdateInfo.isUpdateTypeAllowed(updateType)) {
                    return Unit.INSTANCE;
                }
                int daysUntilRequestInAppUpdate = (int) FirebaseRemoteConfig.getInstance().getLong("days_until_request_in_app_update");
                Integer daysSinceRelease = appUpdateInfo.clientVersionStalenessDays();
                // A missing day count becomes -1, so it fails any configured threshold of 0 or
                // more.
                int availableVersionDaysSinceRelease = daysSinceRelease != null ? daysSinceRelease.intValue() : -1;
                // check if the update has been available long enough
                if (availableVersionDaysSinceRelease < daysUntilRequestInAppUpdate) {
                    return Unit.INSTANCE;
                }

                // listener for download progress
                AppUpdateManager listenerManager = updateManager;
                if (listenerManager != null) {
                    // The listener is registered before the dialog opens, so progress from the
                    // download the dialog starts is reported.
                    if (listenerRegisteredManager != null && listenerRegisteredManager != listenerManager) {
                        listenerRegisteredManager.unregisterListener(installStateListener);
                    }
                    listenerManager.registerListener(installStateListener);
                    listenerRegisteredManager = listenerManager;
                }
                // track in app update shown
                EventTracker.Companion.getInstance().trackVisualElement("in_app_update", "-", "shown");
                // display update dialog
                AppUpdateManager flowManager = updateManager;
                if (flowManager != null) {
                    flowManager.startUpdateFlowForResult(appUpdateInfo,
                            activity,
                            AppUpdateOptions.newBuilder(updateType).build(),
                            873283);
                }
            } catch (Throwable e) {
                // Rethrows the throwable unchanged, so a checked exception passes through without
                // wrapping.
                throw sneakyThrow(e);
            }

            return Unit.INSTANCE;
        };

        // this task completes once the check for update is done
        Task<AppUpdateInfo> appUpdateInfoTask = updateManager != null ? updateManager.getAppUpdateInfo() : null;

        if (appUpdateInfoTask != null) {
            appUpdateInfoTask.addOnSuccessListener((appUpdateInfo) -> {
                startUpdateFlow.invoke(appUpdateInfo);
            });
        }
    }

    public static final AppUpdateManager getUpdateManager() {
        return updateManager;
    }

    private static final void onInstallStateChanged(InstallState state) {

        Intrinsics.checkNotNullParameter(state, "state");

        // Progress is computed only while downloading (2), but the status below is published for
        // every state.
        if (state.installStatus() == 2) { //downloading
            // calculate download progress
            int progress = (int) (100 * ((double) state.bytesDownloaded() / state.totalBytesToDownload()));
            AppServices.getInAppUpdateState().updateProgress(progress);
        }

        // publish the latest install state
        AppServices.getInAppUpdateState().updateState(state.installStatus());
    }

    // rethrows the given throwable unchanged, checked or not
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        throw (T) thrown;
    }

}
