package com.bd.android.connect.push;

import android.app.Activity;
import android.content.Context;

import pushapi.PushCallback;
import pushapi.PushCore;
import pushapi.PushMessageInfo;

import com.bd.android.shared.BDUtils;
import com.bd.android.shared.NotInitializedException;
import com.bd.android.shared.eventbus.Events;
import com.bd.android.shared.scheduler.BDTaskScheduler;

import java.util.concurrent.TimeUnit;

import nq.m_2;

import org.json.JSONObject;

/**
 * Access goes through getInstance, which throws NotInitializedException instead of returning null.
 * Callers that may run before setup should check isInitialized first.
 */
public class PushManager {
    private static PushManager instance = null;
    private TokenHandler tokenHandler = null;
    private PushDelegate pushDelegate = null;

    // No core instance is exposed, even once initialized.
    static PushCore findInstance() {
        return null;
    }

    public static PushManager getInstance() {
        PushManager pushManager = instance;
        if (pushManager == null) {
            throw new NotInitializedException("FCMManager wasn't initialized");
        }
        return pushManager;
    }

    public static boolean isInitialized() {
        return instance != null;
    }

    public static void cancelTokenCheck(Context context) {
        BDUtils.logDebugDebug("PushManager", "Cancelling alarm for checking for new FCM token..");
        // The task name must match the one used in scheduleTokenCheck, or the periodic check keeps
        // running.
        BDTaskScheduler.getInstance(context).cancelPeriodicTask("com.lantavia.push.intent.CHECK_FOR_NEW_TOKEN");
    }

    private void clearRegistration() {
        this.tokenHandler.clearToken();
    }

    public static void scheduleTokenCheck(Context context) {
        BDUtils.logDebugDebug("PushManager", "Scheduling alarm for checking for new FCM token..");
        // The intervals are passed in seconds: 86400 for one day and 3600 for one hour.
        BDTaskScheduler.getInstance(context).schedulePeriodicTask(0, "com.lantavia.push.intent.CHECK_FOR_NEW_TOKEN", null, TimeUnit.DAYS.toSeconds(1L), TimeUnit.HOURS.toSeconds(1L), true, false);
    }

    /**
     * The callback becomes the delegate's first argument, and the remaining arguments keep their
     * order.
     */
    public void showPushNotification(String pushTitle, String pushMessage, String broadcastReceiver, String broadcastAction, JSONObject broadcastExtras, PushCallback callback) {
        this.pushDelegate.handleEvent(callback, pushTitle, pushMessage, broadcastReceiver, broadcastAction, broadcastExtras);
    }

    public void handleActivityEvent(String broadcastAction, PushCallback callback, Activity activity) {
        this.tokenHandler.handleNotification(broadcastAction, callback, activity);
    }

    void resetPushState() {
        this.pushDelegate.clearRegistration();
    }

    public void handleIncomingMessage(String broadcastExtras, String broadcastReceiver, String category, JSONObject extras, PushMessageInfo callback) {
        // The argument order differs from this method's: category goes third and broadcastReceiver
        // fourth.
        this.pushDelegate.handleMessage(callback, broadcastExtras, category, broadcastReceiver, extras);
    }

    /**
     * Invalid credentials and logout are handled the same way: both drop the stored token through
     * tokenHandler.
     */
    @m_2
    public void onInvalidCredentials(Events.InvalidCredentials event) {
        clearRegistration();
    }

    @m_2
    public void onLogout(Events.Logout event) {
        clearRegistration();
    }
}
