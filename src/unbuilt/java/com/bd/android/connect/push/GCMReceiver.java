/*
 * Handles push-related broadcasts in three ways. A c2dm RECEIVE intent has its extras copied into
 * a "com.lantavia.gcm.intent.RECEIVE" intent, which is tagged with a bdpush URI when Logger
 * supplies an authority and sent only within the process through LocalBroadcastManager. A
 * REGISTRATION intent marks the sender as not registered in PushStore and publishes the
 * registration through PushManager. A SEND intent records a store key built from its extras and
 * publishes the message, as long as sender, token, topic and app id are all present.
 */
package com.bd.android.connect.push;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.content.LocalBroadcastManager;

import com.bd.android.connect.login.LoginManager;

import org.json.JSONException;
import org.json.JSONObject;

import logging.LogException;
import logging.Logger;

public class GCMReceiver extends BroadcastReceiver {

    private static final String TAG = GCMReceiver.class.getSimpleName();

    @Override
    public void onReceive(Context context, Intent intent) {
        if ((context == null) || (intent == null)) {
            return;
        }
        String action = intent.getAction();
        if (action == null) {
            return;
        }
        Logger.log(TAG, "connect.push.GCMReceiver onReceive action: " + action);
        if (action.equals("com.google.android.c2dm.intent.RECEIVE")) {
            Bundle extras = intent.getExtras();
            if (extras == null) {
                return;
            }
            Intent messageIntent = new Intent("com.lantavia.gcm.intent.RECEIVE");
            messageIntent.putExtras(extras);

            String authority = Logger.getAuthority(extras);
            // Without an authority the forwarded intent has no data URI, so receivers whose
            // filters require the bdpush scheme will not match it.
            if (authority != null) {
                Uri.Builder builder = new Uri.Builder();
                builder.scheme("bdpush");
                builder.authority(authority);
                messageIntent.setData(builder.build());
            }

            try {
                // Logging under the login tag is skipped when no LoginManager instance exists, and
                // a LogException is swallowed so the message is still forwarded.
                if(LoginManager.getInstance() != null) Logger.log(LoginManager.getInstance().getLogTag(), "GCMReceiver.onReceive");
            } catch (LogException lex) {
/* ignore */
            }

            LocalBroadcastManager.getInstance(context).sendBroadcast(messageIntent);
        } else {
            String senderId = intent.getStringExtra("INTENT_EXTRAS_SENDER");
            PushStore store = PushStore.getInstance(context);
            if (action.equals("com.lantavia.gcm.intent.REGISTRATION")) {
                if (senderId != null) {
                    store.setRegistered(senderId, false);
                    PushManager.getInstance().publishRegistration(senderId, null, null);
                }
            } else if (action.equals("com.lantavia.gcm.intent.SEND")) {
                String regId = intent.getStringExtra("google_token");
                String subtype = intent.getStringExtra("push_topic");
                String applicationId = intent.getStringExtra("app_id");
                String destStr = intent.getStringExtra("connect_destination");
                JSONObject destination = null;
                // Malformed destination JSON leaves destination null instead of dropping the
                // message.
                if (destStr != null) {
                    try {
                        destination = new JSONObject(destStr);
                    } catch (JSONException jex) { /* ignore */
                    }
                }
                if ((senderId != null) && (regId != null) && (subtype != null) && (applicationId != null)) {
                    // The parts are joined with no separator, so sender "12", app "a" and subtype
                    // "t" give "12at" followed by PushUtils.buildKey(destination).
                    String key = senderId + applicationId + subtype + PushUtils.buildKey(destination);
                    store.saveKey(key, false);
                    PushManager.getInstance().publishMessage(senderId, regId, applicationId, subtype, destination, null);
                }
            }
        }
    }
}
