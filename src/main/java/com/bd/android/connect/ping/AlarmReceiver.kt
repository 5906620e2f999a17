/*
 * Handles the daily ping alarm broadcast by sending a ping with the push user id. It does this
 * only when the device is logged in and ConnectLoginManager is initialized. A null context or
 * intent, a device that is not logged in, an uninitialized manager and unknown actions are logged
 * and end the call early.
 */
package com.bd.android.connect.ping

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import com.bd.android.shared.BDUtils
import app.connect.ping.ConnectPing
import app.login.ConnectLoginManager
import app.login.DeviceIdentity

/**
 * AlarmReceiver is responsible for daily ping alarm.
 */

class AlarmReceiver: BroadcastReceiver() {
    private val TAG = "ConnectPingReceiver"

    /**
     * Both parameters are nullable in this override, so each is checked before use and the method
     * returns early with an error log if one is missing.
     */
    override fun onReceive(context: Context?, intent: Intent?) {
        if(context == null) {
            BDUtils.logDebugError(TAG, "context is null")
            return
        }
        if(intent == null) {
            BDUtils.logDebugError(TAG, "intent is null")
            return
        }
        val action = intent.action
        BDUtils.logDebugInfo(TAG, "received action=" + action)
        if (action == "com.lantavia.connect.daily.ping") {

            // The ping needs a logged-in device and an existing manager. Checking isInitialized
            // first keeps getInstance below from being reached without one.
            if(!DeviceIdentity.isLoggedIn()) {
                BDUtils.logDebugInfo(TAG, "user is not loggedIn -> return")
                return
            }
            if(!ConnectLoginManager.isInitialized) {
                BDUtils.logDebugInfo(TAG, "ConnectLoginManager is not initialized -> return")
                return
            }
            // A null pushUserId is sent as an empty string rather than skipping the ping.
            ConnectPing.sendPing(context, ConnectLoginManager.getInstance().pushUserId.orEmpty())
        } else {
            BDUtils.logDebugError(TAG, "unknown action received, check the code")
        }
    }

}
