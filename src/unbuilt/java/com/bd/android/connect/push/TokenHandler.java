package com.bd.android.connect.push;

import android.app.Activity;

import pushapi.PushCallback;

/**
 * PushManager routes token clearing and activity notification handling through here.
 */
class TokenHandler {
    public static final String TAG;

    static {
        TAG = "d";
    }

    void clearToken() {
        throw null;
    }

    void handleNotification(String str, PushCallback pushCallback, Activity activity) {
        throw null;
    }
}
