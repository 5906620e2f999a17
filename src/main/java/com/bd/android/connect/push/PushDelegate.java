/*
 * Turns push content into Android intents for a receiver class inside this app. toIntent builds an
 * explicit intent whose extras are the JSON fields as strings. handleEvent wraps that intent in a
 * notification whose tap fires the broadcast, while handleMessage broadcasts it straight away.
 * clearRegistration only marks the stored registrations not set.
 */
package com.bd.android.connect.push;

import android.app.PendingIntent;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;

import androidx.core.app.NotificationCompat;
import androidx.core.app.NotificationManagerCompat;

import java.util.Iterator;

import pushapi.PushCallback;
import pushapi.PushMessageInfo;

import org.json.JSONObject;

class PushDelegate {
    private final Context context;

    PushDelegate(Context context) {
        this.context = context;
    }

    void clearRegistration() {
        GcmSettings.getInstance(context).updateAllEntries("not_set");
    }

    /**
     * Shows the push as a notification (title str, text str2) whose tap sends action str4 with the
     * extras to the app's receiver class str3.
     */
    void handleEvent(PushCallback pushCallback, String str, String str2, String str3, String str4, JSONObject jSONObject) {
        Intent intent = toIntent(str3, str4, jSONObject);
        // filterHashCode ignores extras, so notifications with the same action and receiver share
        // one PendingIntent, and FLAG_UPDATE_CURRENT gives the earlier one the newest extras.
        PendingIntent tap = PendingIntent.getBroadcast(context, intent.filterHashCode(), intent,
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
        NotificationCompat.Builder builder = new NotificationCompat.Builder(context, "PUSH")
                .setSmallIcon(android.R.drawable.stat_notify_chat)
                .setContentTitle(str)
                .setContentText(str2)
                .setAutoCancel(true)
                .setContentIntent(tap);
        // The action's hash is the notification ID, so a second push with the same action replaces
        // the first on screen; a null action uses 0.
        NotificationManagerCompat.from(context).notify(str4 != null ? str4.hashCode() : 0, builder.build());
        if (pushCallback != null) {
            pushCallback.onResult(0);
        }
    }

    /**
     * Hands an incoming message (category str2, raw extras str) to the app's receiver class str3.
     */
    void handleMessage(PushMessageInfo pushMessageInfo, String str, String str2, String str3, JSONObject jSONObject) {
        Intent intent = toIntent(str3, str2, jSONObject);
        // This is added after the JSON extras, so a JSON field named extras is overwritten by the
        // raw string.
        intent.putExtra("extras", str);
        context.sendBroadcast(intent);
        if (pushMessageInfo != null) {
            // sendBroadcast only queues the intent, so onDelivered reports dispatch, not receipt.
            pushMessageInfo.onDelivered(str2);
        }
    }

    private Intent toIntent(String receiver, String action, JSONObject extras) {
        Intent intent = new Intent(action);
        intent.setComponent(new ComponentName(context.getPackageName(), receiver));
        if (extras != null) {
            for (Iterator<String> keys = extras.keys(); keys.hasNext(); ) {
                String key = keys.next();
                // optString turns nested objects and numbers into their text form.
                intent.putExtra(key, extras.optString(key));
            }
        }
        return intent;
    }
}
