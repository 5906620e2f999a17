/*
 * Handles the daily alarm broadcast and, once the EULA is accepted, sends the keep-alive settings
 * report again.
 */
package com.lantavia.antivirus.ec;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.lantavia.antivirus.AppServices;

import kotlin.jvm.internal.Intrinsics;

public final class ECReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
        if (context == null || intent == null) {
            return;
        }
        String action = intent.getAction();
        if (action == null || !Intrinsics.areEqual(action, "com.lantavia.antivirus.ec.intent.action.DAILY_ALARM")) {
            return;
        }
        if (AppServices.getPreferences().isEulaAccepted()) {
            // -1 marks a missing extra; only KEEP_ALIVE's ordinal, 0, the same value
            // schedulePeriodicAlarm passes to the scheduler, triggers the report.
            int requestCode = intent.getIntExtra("request_code", -1);
            if (requestCode != -1 && EventTracker.AlarmRequest.KEEP_ALIVE.ordinal() == requestCode) {
                EcUtils.keepAliveSetup();
            }
        }
    }
}
