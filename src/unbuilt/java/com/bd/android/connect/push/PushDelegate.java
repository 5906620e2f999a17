package com.bd.android.connect.push;

import pushapi.PushCallback;
import pushapi.PushMessageInfo;

import org.json.JSONObject;

/**
 * Receives PushManager's notification, incoming-message and registration-reset calls.
 */
class PushDelegate {
    void clearRegistration() {
        throw null;
    }

    void handleEvent(PushCallback pushCallback, String str, String str2, String str3, String str4, JSONObject jSONObject) {
        throw null;
    }

    void handleMessage(PushMessageInfo pushMessageInfo, String str, String str2, String str3, JSONObject jSONObject) {
        throw null;
    }
}
