/*
 * Drives push registration for the app. register fetches the FCM token, stores it as the global
 * token and passes it to sendToken, which asks the Connect push service to register it and records
 * the result in GcmSettings. All register and unregister requests run one at a time on a single
 * background thread, in the order they were submitted. refreshRegistrations resends the global
 * token for every stored registration not marked unregistered, and the Logout and
 * InvalidCredentials events clear the token and mark every registration not set. initialize must
 * run before getInstance, and the notification and message calls are handed to PushDelegate and
 * TokenHandler.
 */
package com.bd.android.connect.push;

import android.app.Activity;
import android.content.Context;

import pushapi.PushCallback;
import pushapi.PushCore;
import pushapi.PushMessageInfo;

import app.login.ConnectRequests;

import com.bd.android.shared.BDUtils;
import com.bd.android.shared.NotInitializedException;
import com.bd.android.shared.eventbus.Events;
import com.bd.android.shared.scheduler.BDTaskScheduler;
import com.bd.android.shared.velroro.BdCloudComm;
import com.bd.android.shared.velroro.BdCloudCommResponse;
import com.google.firebase.messaging.FirebaseMessaging;

import java.util.concurrent.Executor;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;

import org.json.JSONException;
import org.json.JSONObject;

public class PushManager {
    private static PushManager instance = null;
    /**
     * This executor is shared by all callers, so a sendToken followed by an unregister for the
     * same key reaches the server in that order.
     */
    private static final Executor requests = Executors.newSingleThreadExecutor();
    private final Context context;
    private TokenHandler tokenHandler = null;
    private PushDelegate pushDelegate = null;

    private PushManager(Context context) {
        this.context = context;
        this.tokenHandler = new TokenHandler(context);
        this.pushDelegate = new PushDelegate(context);
    }

    /**
     * Creates the single manager and subscribes it to the account events; later calls do nothing.
     */
    public static synchronized void initialize(Context context) {
        if (instance == null) {
            instance = new PushManager(context.getApplicationContext());
            // Registering here makes onLogout and onInvalidCredentials receive the events
            // ConnectAccountReceiver posts; a device removal posts both, so the clearing runs
            // twice.
            EventBus.getDefault().register(instance);
        }
    }

    public static void markMessageReceived() {
        BDUtils.logDebugDebug("PushManager", "push message received");
    }

    /**
     * Gets this device's FCM token, keeps it as the global token and registers it for this app.
     */
    public void register(String sender, PushCallback callback, JSONObject destination) {
        FirebaseMessaging.getInstance().getToken().addOnCompleteListener(task -> {
            if (task.isSuccessful()) {
                GcmSettings.getInstance(context).setGlobalToken(task.getResult());
                // The app's own registration uses the package name as app ID and an empty topic,
                // and its outcome is not reported to callback.
                sendToken(sender, task.getResult(), context.getPackageName(), "", destination, null);
            }
            if (callback != null) {
                // Here 200 only means a token was obtained, and -1 means FCM did not return one.
                callback.onResult(task.isSuccessful() ? 200 : -1);
            }
        });
    }

    /**
     * Registers the token with the Connect push service for the app and topic, off the caller's
     * thread, and records the registration and its status.
     */
    public void sendToken(String sender, String token, String appId, String topic, JSONObject destination, PushCallback callback) {
        // The key is built on the caller's thread from the same fields that go into the request
        // and the stored entry.
        String key = PushKeyBuilder.buildKey(sender, appId, topic, destination);
        requests.execute(() -> {
            int result = pushRequest("register", token, sender, appId, topic, destination);
            // Any response other than 200, including -1 for a missing response, is stored as
            // not_set, which refreshRegistrations later resends.
            GcmSettings.getInstance(context).saveEntry(key, token, sender, appId, topic, destination, result == 200 ? "registered" : "not_set");
            if (callback != null) {
                callback.onResult(result);
            }
        });
    }

    public void unregister(String sender, String appId, String topic, JSONObject destination, PushCallback callback) {
        String key = PushKeyBuilder.buildKey(sender, appId, topic, destination);
        requests.execute(() -> {
            int result = pushRequest("unregister", null, sender, appId, topic, destination);
            // On failure the entry keeps its old status, so refreshRegistrations will still
            // register it again.
            if (result == 200) {
                GcmSettings.getInstance(context).updateEntry(key, "unregistered");
            }
            if (callback != null) {
                callback.onResult(result);
            }
        });
    }

    /**
     * Sends the current token again for every registration recorded by sendToken.
     */
    public void refreshRegistrations() {
        GcmSettings settings = GcmSettings.getInstance(context);
        String token = settings.getGlobalToken();
        // After a logout the global token is null, so nothing is resent until register stores a
        // new one.
        if (token == null) {
            return;
        }
        for (String key : settings.getAllKeys()) {
            try {
                JSONObject entry = new JSONObject(settings.getStoredValue(key));
                // Entries without app_id, such as ones that only ever received a status update,
                // are skipped, as are unregistered ones; registered and not_set entries are both
                // resent.
                if (entry.has("app_id") && !"unregistered".equals(entry.optString("status"))) {
                    sendToken(entry.optString("sender_id"), token, entry.getString("app_id"), entry.optString("topic"), entry.optJSONObject("connect_destination"), null);
                }
            } catch (JSONException e) {
                // the global token entry is not JSON
            }
        }
    }

    private int pushRequest(String method, String token, String sender, String appId, String topic, JSONObject destination) {
        try {
            JSONObject params = new JSONObject().put("sender_id", sender).put("topic", topic)
                    .putOpt("token", token).putOpt("connect_destination", destination);
            BdCloudCommResponse response = new BdCloudComm().request("connect/push", method, params, ConnectRequests.buildParams(appId));
            // -1 stands for both a missing response and a request that could not be built.
            return response != null ? response.getHttpResponseCode() : -1;
        } catch (JSONException e) {
            return -1;
        }
    }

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
        BDTaskScheduler.getInstance(context).cancelPeriodicTask("com.lantavia.push.intent.CHECK_FOR_NEW_TOKEN");
    }

    private void clearRegistration() {
        // Unlike resetPushState, this also drops the global token.
        this.tokenHandler.clearToken();
    }

    public static void scheduleTokenCheck(Context context) {
        BDUtils.logDebugDebug("PushManager", "Scheduling alarm for checking for new FCM token..");
        // Passes one day (86400 s) and one hour (3600 s) as the periodic task's two intervals;
        // cancelTokenCheck stops the task by the same name.
        BDTaskScheduler.getInstance(context).schedulePeriodicTask(0, "com.lantavia.push.intent.CHECK_FOR_NEW_TOKEN", null, TimeUnit.DAYS.toSeconds(1L), TimeUnit.HOURS.toSeconds(1L), true, false);
    }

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
        this.pushDelegate.handleMessage(callback, broadcastExtras, category, broadcastReceiver, extras);
    }

    @Subscribe
    public void onInvalidCredentials(Events.InvalidCredentials event) {
        clearRegistration();
    }

    @Subscribe
    public void onLogout(Events.Logout event) {
        clearRegistration();
    }
}
