/*
 * Reacts to account push events for a logged-in device. onReceive accepts only the FCM receive
 * action, parses the extras into a PushEvent and switches on its name. A device_removed event
 * aimed at this device, and any account_deleted event, both go to notifyDeviceRemoved. That method
 * announces the removal by broadcast, then posts InvalidCredentials and Logout on the default
 * EventBus, where PushManager listens to clear its push registration. An account_changed event
 * only asks ConnectLoginManager to reload the user info, and any other event name is dropped.
 */
package com.bd.android.connect.login;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.text.TextUtils;

import app.login.ConnectLoginManager;
import app.login.DeviceIdentity;

import com.bd.android.shared.BDUtils;
import com.bd.android.shared.SharedUtils;
import com.bd.android.shared.eventbus.Events;

import org.greenrobot.eventbus.EventBus;

import org.json.JSONObject;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import pushevent.PushEvent;
import pushevent.PushEventParser;

public class ConnectAccountReceiver extends BroadcastReceiver {
    /**
     * The same intent goes out twice: through LocalBroadcastManager and as a regular broadcast that setPackage
     * limits to this app. InvalidCredentials is posted before Logout, carrying the upper-cased
     * event name.
     */
    private void notifyDeviceRemoved(Context context, String event) {
        Intent deviceRemovedIntent = new Intent("com.bd.android.shared.DEVICE_REMOVED");
        deviceRemovedIntent.setPackage(context.getPackageName());
        BDUtils.logToFirebase(SharedUtils.getCrashReporter(), event);
        LocalBroadcastManager.getInstance(context).sendBroadcast(deviceRemovedIntent);
        context.sendBroadcast(deviceRemovedIntent);
        EventBus.getDefault().post(new Events.InvalidCredentials(event.toUpperCase()));
        BDUtils.logDebugDebug("EVENTBUS", "ConnectAccountReceiver posted a " + event + " event");
        EventBus.getDefault().post(new Events.Logout());
        BDUtils.logDebugDebug("EVENTBUS", "ConnectAccountReceiver posted a Logout event");
    }

    @Override
    public void onReceive(Context context, Intent messageIntent) {
        PushEvent pushEvent;
        // Events arriving while no account is logged in are dropped, as are calls with a null
        // context or intent.
        if (context == null || messageIntent == null || !DeviceIdentity.isLoggedIn()) {
            return;
        }
        String action = messageIntent.getAction();
        // The assignment inside the condition runs only when the action matches, and a null parse
        // result ends handling.
        if (action != null && action.equals("com.lantavia.fcm.intent.RECEIVE") && (pushEvent = PushEventParser.parse(messageIntent.getExtras())) != null) {
            String event = pushEvent.getName();
            BDUtils.logDebugDebug("ConnectAccountReceiver", "onReceive() event " + pushEvent);
            JSONObject eventParams = pushEvent.getParams();
            BDUtils.logDebugDebug("ConnectAccountReceiver", "eventParams " + eventParams.toString());
            switch (event) {
                case "device_removed": {
                    String removedDevice = eventParams.optString("device_id");
                    // The event names the removed device in device_id; any ID other than this
                    // device's leaves the app logged in.
                    if (!removedDevice.equals(DeviceIdentity.getDeviceId())) {
                        BDUtils.logDebugDebug("ConnectAccountReceiver", "DeviceId removed: " + removedDevice + " -> another device is targeted. going to ignore this event!");
                        return;
                    }
                    notifyDeviceRemoved(context, event);
                    break;
                }
                case "account_changed": {
                    String oldGroupType = eventParams.optString("old_group_type");
                    // Only the user info is reloaded, with the old group type passed on; this case
                    // does not log out.
                    ConnectLoginManager.getInstance().getUserInfoAsync(oldGroupType);
                    return;
                }
                case "account_deleted": {
                    String removalReason = eventParams.optString("removal_reason");
                    // Without a reason the event name is used, so the posted InvalidCredentials
                    // carries ACCOUNT_DELETED after upper-casing.
                    if (TextUtils.isEmpty(removalReason)) {
                        removalReason = event;
                    }
                    notifyDeviceRemoved(context, removalReason);
                    return;
                }
                default:
                    break;
            }
        }
    }
}
