/*
 * Starts a silent in-app update when it runs while the app is in the background, tracking the
 * attempt first; in the foreground it only schedules a one-off CHECK_BACKGROUND_UPDATE_AVAILABLE
 * task with a delay of 60.
 */
package com.lantavia.antivirus.receivers;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import app.startup.InAppUpdate;

import com.bd.android.shared.scheduler.BDTaskScheduler;
import com.lantavia.antivirus.AppServices;
import com.lantavia.antivirus.ec.EventTracker;

import com.google.android.play.core.appupdate.AppUpdateManager;

public final class CheckBackgroundUpdateReceiver extends BroadcastReceiver {
    public static final Companion Companion = new Companion();

    @Override // android.content.BroadcastReceiver
    public void onReceive(Context context, Intent intent) {
        if (context == null || intent == null) {
            return;
        }
        if (!AppServices.getPreferences().isAppInBackground()) {
            BDTaskScheduler.getInstance(context).scheduleOneOffTask(0, "com.lantavia.antivirus.action.CHECK_BACKGROUND_UPDATE_AVAILABLE", null, 60L, false, false);
            return;
        }
        EventTracker.Companion.getInstance().trackFeatureUsed("in_app_update", "silent_update", null);
        // The update manager can be null, and then only the event is tracked.
        AppUpdateManager updateManager = InAppUpdate.getUpdateManager();
        if (updateManager != null) {
            updateManager.completeUpdate();
        }
    }

    public static final class Companion {
        private Companion() {
        }
    }
}
