package com.bd.android.connect.push;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import pushapi.PushCallback;

/**
 * PushManager routes token clearing and activity notification handling through here.
 */
class TokenHandler {
    public static final String TAG;

    static {
        TAG = "d";
    }

    private final Context context;

    TokenHandler(Context context) {
        this.context = context;
    }

    /**
     * Forgets the push token and marks every registration as not set.
     */
    void clearToken() {
        GcmSettings settings = GcmSettings.getInstance(context);
        settings.updateAllEntries("not_set");
        settings.setGlobalToken(null);
    }

    /**
     * An activity opened from a push notification passes the notification's action on to the
     * app's local receivers.
     */
    void handleNotification(String str, PushCallback pushCallback, Activity activity) {
        LocalBroadcastManager.getInstance(activity).sendBroadcast(new Intent(str));
        if (pushCallback != null) {
            pushCallback.onResult(0);
        }
    }
}
