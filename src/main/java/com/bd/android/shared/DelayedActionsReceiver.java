/*
 * Handles the app-lock PIN update broadcast by parsing its JSON payload on a worker thread and
 * sending the enclosed request. A 200 status marks the PIN update as sent in shared settings. Any
 * other status passes the parsed fields to a delayed action under the same action name. Malformed
 * JSON is dropped without a send or a retry.
 */
package com.bd.android.shared;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import app.login.ConnectRequests;

import org.json.JSONException;
import org.json.JSONObject;

public class DelayedActionsReceiver extends BroadcastReceiver {

    @Override public void onReceive(Context context, Intent intent) {
        if (intent != null) {
            String action = intent.getAction();

            // Any other action is ignored, as is a PIN update broadcast without the payload extra.
            if (action != null && action.equals("com.bd.android.shared.sdk.intent.ACTION_APPLOCK_PIN_UPDATE")) {
                if (intent.hasExtra("payload")) {
                    processPayloadInBackground(context, intent);
                }
            }
        }
    }

    private static void processPayloadInBackground(final Context context, final Intent intent) {
        // The send runs off onReceive's thread, and nothing joins or tracks this thread.
        new Thread(new Runnable() {
            @Override public void run() {
                if (intent != null) {
                    String sData = intent.getStringExtra("payload");

                    if (sData != null) {
                        try {
                            JSONObject payload = new JSONObject(sData);

                            // Each required field falls back to null when absent, and a missing
                            // one ends processing with no send and no retry.
                            String service = payload.optString("service", null);
                            if (service != null) {
                                String method = payload.optString("method", null);
                                if (method != null) {
                                    String appid = payload.optString("app_id", null);
                                    if (appid != null) {
                                        // This nested object is the request body, distinct from
                                        // the outer string extra that is also named payload.
                                        JSONObject reqData = payload.optJSONObject("payload");
                                        if (reqData != null) {
                                            JSONObject account = ConnectRequests.buildParams(appid);
                                            if (account != null) {
                                                // Only status 200 counts as success.
                                                if (RequestSender.sendRequest(service, method, reqData, account) == 200) {
                                                    SharedSettings.setPinUpdateSent(true);
                                                }
                                                else { // failed to send
                                                    if (context != null) {
                                                        // The rescheduled action carries the original
                                                        // service, method, app id and body.
                                                        RequestSender.scheduleDelayedAction(context, "com.bd.android.shared.sdk.intent.ACTION_APPLOCK_PIN_UPDATE", service, method, appid, reqData);
                                                    }
                                                }
                                            }
                                        }
                                    }
                                }
                            }
                        }
                        catch (JSONException e) {
                        }
                    }
                }
            }
        }).start();
    }

}
