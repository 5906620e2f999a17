/*
 * Keeps one subscription record per app id, fetched from the cloud subscription check and stored
 * as a JSON string in a private preferences file keyed by that app id; the public getters read
 * single fields back from it. A check either answers from the stored record, when it has not
 * expired and at least one whole day is left, or runs requestSubscriptionCheck on a CheckTask,
 * which stores a successful result and schedules the periodic check. Status codes reach listeners
 * through updateStatus, which skips a code equal to the last one recorded for that app. Login
 * events start a check; logout and invalid-credential events clear the stored records and statuses
 * and cancel the periodic task. initialize must run before getInstance.
 */
package com.bd.android.connect.subscriptions;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.text.TextUtils;

import com.bd.android.shared.BDUtils;
import com.bd.android.shared.NotInitializedException;
import com.bd.android.shared.velroro.BdCloudComm;
import com.bd.android.shared.velroro.BdCloudCommResponse;
import com.bd.android.shared.eventbus.Events;
import com.bd.android.shared.scheduler.BDTaskScheduler;

import java.net.HttpURLConnection;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentMap;
import java.util.concurrent.CopyOnWriteArraySet;
import java.util.concurrent.TimeUnit;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import app.login.ConnectLoginManager;
import app.login.ConnectRequests;
import app.login.DeviceIdentity;
import com.bd.android.connect.devicemerge.DeviceMerger;

import time.Clock;

/**
 * Manager to handle subscriptions
 */
public class SubscriptionManager {

    private static final String TAG = "SubscriptionManager";

    /**
     * Becomes true once initialize has created the singleton; getInstance throws until then.
     */
    public static boolean isInitialized() {
        return instance != null;
    }

    /**
     * Only initialize calls this. Listeners and flags use concurrent collections, while statuses
     * is a plain HashMap touched only under the instance lock, in updateStatus and
     * clearSubscriptions.
     */
    private SubscriptionManager(Context context) {
        this.context = context;
        this.prefs = context.getSharedPreferences("connect_subscriptions", Context.MODE_PRIVATE);
        this.eventReceiver = new EventReceiver();
        this.listeners = new CopyOnWriteArraySet<>();
        this.flags = new ConcurrentHashMap<>();
        this.statuses = new HashMap<>();
    }

    /**
     * Creates the single manager and subscribes it to the account events; later calls do nothing.
     */
    public static synchronized void initialize(Context context) {
        if (instance == null) {
            // The long-lived singleton keeps the application context rather than the caller's
            // context.
            instance = new SubscriptionManager(context.getApplicationContext());
            // Registration lets onLogin, onInvalidCredentials and onLogout receive account events.
            EventBus.getDefault().register(instance);
        }
    }

    public static SubscriptionManager getInstance() {
        if (instance == null) {
            // The extra log line records the login state to help diagnose a call made before
            // initialize.
            throw new NotInitializedException("Subscription Manager not initialized. Please call " +
                    "initialize(...) as early as possible in the lifetime of the Application.")
                    .andExtraLog("loggedIn = "+ DeviceIdentity.isLoggedIn());
        }
        return instance;
    }


    /**
     * Blocking check used by CheckTask.doInBackground. It returns the HTTP code, and on a 200 with
     * a result body it first stores that body under appId and reschedules the periodic check. It
     * returns -158 when buildParams gives null, when there is no response, or when a 200 carries
     * no result.
     */
    public int requestSubscriptionCheck(String appId, String connectSource, String deviceId) {
        JSONObject json = ConnectRequests.buildParams(appId);
        if (json != null) {
            // device_id is added only when one is given; the check paths below always pass null.
            if (deviceId != null) {
                try {
                    json.put("device_id", deviceId);
                } catch (JSONException | NullPointerException e) {
                    BDUtils.logDebugError(TAG, "Error replacing device_id to connectSource");
                }
            }

            BDUtils.logDebugDebug(TAG, "ACUM FAC REQUEST DE CHECK_SUBSCRIPTION");
            // Example: a null or "" connectSource falls back to the default service id, and if
            // that is empty too, service_id is left out of params.
            String serviceId = connectSource;
            if (TextUtils.isEmpty(serviceId)) {
                serviceId = ServiceIds.INSTANCE.getDefaultServiceId();
            }
            JSONObject params = new JSONObject();
            try {
                params.put("format", "v4");
            } catch (JSONException e) {
                if (BDUtils.DEBUG) {
                    e.printStackTrace();
                }
            }
            if (!TextUtils.isEmpty(serviceId)) {
                try {
                    params.put("service_id", serviceId);
                } catch (JSONException e) {
                    if (BDUtils.DEBUG) {
                        e.printStackTrace();
                    }
                }
            }

            BdCloudComm cloudComm = new BdCloudComm();
            BdCloudCommResponse bdResponse = cloudComm.request("connect/subscription", "check", params, json);

                    if (bdResponse != null) {
                int httpResponseCode = bdResponse.getHttpResponseCode();
                // A non-200 code comes back unchanged and nothing is stored, so the previous
                // record stays in use.
                if (httpResponseCode != HttpURLConnection.HTTP_OK) {
                    // on error, we return http code
                    return httpResponseCode;
                } else if (bdResponse.getResultResponse() != null) {
                    schedulePeriodicCheck();

                    // apply writes asynchronously; this stored string is what subscription()
                    // parses and what isPending looks for.
                    prefs.edit().putString(appId, bdResponse.getResultResponse().toString()).apply();
                    return httpResponseCode;
                }
            }
        }

        return -158;
    }


    /**
     * Runs the network check off the main thread; onPostExecute then runs on the main thread,
     * optionally passing the code to listeners and then refreshing the device merge.
     */
    class CheckTask extends AsyncTask<Void, Void, Integer> {
        private final String appId;
        private final String serviceId;
        private final boolean notify;
        private final String deviceId;

        CheckTask(CheckCallback callback, String appId, String connectSource, String deviceId, boolean notify) {

            this.appId = appId;
            this.serviceId = connectSource;
            this.notify = notify;
            this.deviceId = deviceId;
        }

        @Override
        protected Integer doInBackground(Void... params) {
            return requestSubscriptionCheck(appId, serviceId, deviceId);
        }

        @Override
        protected void onPostExecute(Integer result) {
            // With notify set, listeners receive the raw result code, for example 200 or an HTTP
            // error code.
            if (notify) {
                dispatchStatus(SubscriptionManager.this, appId, result);
            }
            afterCheck(SubscriptionManager.this, appId);
        }
    }

    /**
     * Passes no source and notify false, so on a cache hit listeners hear 2000 only if the app's
     * pending flag was set.
     */
    public void checkSubscription(final boolean force, final CheckCallback callback, String appId) {
        checkSubscriptionWithSource(force, null, callback, appId, false);
    }

    public void checkSubscriptionWithSource(final boolean force, final String connectSource, final CheckCallback callback, final String appId, final boolean notify) {
        if (TextUtils.isEmpty(appId)) {
            throw new IllegalArgumentException("appId cannot be null or empty");
        }
        checkSubscriptionWithoutSource(force, connectSource, callback, appId, notify);
    }

    private void checkSubscriptionWithoutSource(boolean force, String connectSource, CheckCallback callback, String appId, boolean notify) {
        runCheck(force, connectSource, callback, appId, null, notify);
    }

    /**
     * Example: end_date ten days ahead gives 10 remaining days, a cache hit, and result 2000.
     * end_date five hours ahead passes the expiry test but leaves 0 whole days, so a network check
     * runs. A forced check, a missing record or a passed expiry also goes to the network.
     */
    private void runCheck(boolean force, String connectSource, CheckCallback callback, String appId, String deviceId, boolean notify) {
        validateAppId(appId);

        // no force, we try to get it from cache
        if (!force) {
            long currentTimeSeconds = Calendar.getInstance().getTimeInMillis() / 1000;
            if (!isPending(appId) && getExpiryTime(appId) >= currentTimeSeconds) {
                int daysForExpiration = getRemainingDays(appId);
                if(daysForExpiration > 0) {
                // use local if not expired
                if (Boolean.TRUE.equals(flags.get(appId)) || notify) {
                    if(!notify) {
                        flags.put(appId, false);
                    }
                    updateStatus(appId, 2000);
                }
                if (callback != null) {
                    // On a cache hit the callback always gets 2000, whatever happens with the
                    // flag.
                    callback.onCheckResult(2000);
                }
                refreshDeviceMerge(appId);
                return;
                }
                else{
                    new CheckTask(callback, appId, connectSource, deviceId, notify).execute();
                    return;
                }
            }
        }
        new CheckTask(callback, appId, connectSource, deviceId, notify).execute();
    }

    private void refreshDeviceMerge(String appId) {
        // Duplication is checked only when the stored record has a bundle_id.
        if (getLicenseKey(appId) != null) {
            DeviceMerger.getInstance().checkDuplication(false);
        }
    }

    private void schedulePeriodicCheck(){
        // Passes 20 and 10 hours as seconds (72000 and 36000) under a fixed action string;
        // onLogout and onInvalidCredentials cancel the task by that same string.
        BDTaskScheduler.getInstance(context).schedulePeriodicTask(0, "com.bd.connect.subscription.action.CHECK_SUBSCRIPTION", null, TimeUnit.HOURS.toSeconds(20L),
                TimeUnit.HOURS.toSeconds(10L), true, false);
    }

    /**
     * The app ids with a stored subscription (the result of their last successful check).
     */
    public Set<String> getAppIds() {
        // A copy, so callers and EventReceiver can iterate while checks rewrite the preferences;
        // this class writes that file only with app-id keys.
        return new java.util.HashSet<>(prefs.getAll().keySet());
    }

    /**
     * A missing key parses "{}", and unparseable text yields an empty object, so every getter then
     * returns its default.
     */
    private JSONObject subscription(String appId) {
        try {
            return new JSONObject(prefs.getString(appId, "{}"));
        } catch (JSONException e) {
            return new JSONObject();
        }
    }

    public String getLicenseKey(String appId) {
        return subscription(appId).optString("bundle_id", null);
    }

    public String getSubscriptionToken(String appId) {
        return subscription(appId).optString("subscription_token", null);
    }

    /**
     * Whole days left until the expiry time, 0 once it has passed or when there is none.
     */
    public int getRemainingDays(String appId) {
        // Example: end_date 90000 s ahead is about 1.04 days, giving 1; with no record, end_date
        // is 0, the difference is negative, and the result is 0.
        long secondsLeft = getExpiryTime(appId) - Clock.currentTimeMillis() / 1000;
        return secondsLeft > 0 ? (int) TimeUnit.SECONDS.toDays(secondsLeft) : 0;
    }

    /**
     * Expiry of the subscription in epoch seconds, 0 when there is none.
     */
    public long getExpiryTime(String appId) {
        return subscription(appId).optLong("end_date", 0L);
    }

    /**
     * A new session checks this app's subscription.
     */
    @Subscribe
    public void onLogin(Events.Login event) {
        // The push user id serves as the app id for this non-forced check.
        checkSubscription(false, null, ConnectLoginManager.getInstance().getPushUserId());
    }

    @Subscribe
    public void onInvalidCredentials(Events.InvalidCredentials event) {
        BDUtils.logDebugDebug("EVENTBUS", "SubscriptionManager received Invalid Credentials event");
        // Unlike onLogout, this keeps the listeners and leaves ServiceIds as they are.
        clearSubscriptions();
        BDTaskScheduler.getInstance(context).cancelPeriodicTask("com.bd.connect.subscription.action.CHECK_SUBSCRIPTION");
        LocalBroadcastManager.getInstance(context).unregisterReceiver(eventReceiver);
    }

    @Subscribe
    public void onLogout(Events.Logout event) {
        BDUtils.logDebugDebug("EVENTBUS", "SubscriptionManager received Logout event");
        BDTaskScheduler.getInstance(context).cancelPeriodicTask("com.bd.connect.subscription.action.CHECK_SUBSCRIPTION");
        clearSubscriptions();
        ServiceIds.INSTANCE.reset();
        unregister();
    }

    /**
     * With no record or no services array this gives an empty list; optString turns non-string
     * entries into text.
     */
    public List<String> getServices(String appId) {
        List<String> services = new ArrayList<>();
        JSONArray array = subscription(appId).optJSONArray("services");
        for (int i = 0; array != null && i < array.length(); i++) {
            services.add(array.optString(i));
        }
        return services;
    }

    public String getCommercialId(String appId) {
        return subscription(appId).optString("commercial_id", null);
    }

    public String getProductName(String appId) {
        return subscription(appId).optString("service_id", null);
    }
    public String getPlanName(String appId) {
        return subscription(appId).optString("subscription_level", null);
    }

    public String getSubscriptionDetails(String appId) {
        return subscription(appId).optString("subscription_type", null);
    }
    public Boolean getSubscriptionFlag(String appId) {
        // True when the stored record has a subscription_level key, whatever its value; false when
        // there is no record.
        return subscription(appId).has("subscription_level");
    }

    private void clearSubscriptions () {
        // Clearing the whole file makes every app pending again. Statuses are cleared under the
        // lock so the next status of each app reaches listeners.
        prefs.edit().clear().apply();
        synchronized (this) {
            statuses.clear();
        }
    }

    private void validateAppId(String appId) {
        if (TextUtils.isEmpty(appId)) {
            // Rejects an empty app id before any cache lookup or network call.
            throw new NotInitializedException("setEventReceiver - appId cannot be null or empty");
        }
        ConnectLoginManager.getInstance().checkBugFixUserMail();
    }

    /**
     * Listener for subscription status changes
     */
    public interface StatusListener {

        /**
         * AppID status changed callback
         *
         * @param result  Success when status is verified
         * @param appId Affected appID
         */
        void onStatusChanged(int result, String appId);



    }

    /**
     * Callback for {@link SubscriptionManager#checkSubscription(boolean, CheckCallback, String)} method
     */
    public interface CheckCallback {

        /**
         * Method callback for {@link SubscriptionManager#checkSubscription(boolean, CheckCallback, String)} method call
         *
         * @param result result code, 2000 when a valid cached subscription is found
         */
        void onCheckResult(int result);
    }

    /**
     * Example: with 2000 recorded for an app, a new 2000 returns early; a 200 is recorded and
     * passed to each listener. Listeners run while this method still holds the instance lock.
     */
    private synchronized void updateStatus(String appId, int result) {
        if (statuses != null) {
            Integer currStatus = statuses.get(appId);
            if (currStatus != null && result == currStatus) {
                return;
            }

            statuses.put(appId, result);
        }



        for ( StatusListener listener : listeners) {
            if (listener != null) {
                listener.onStatusChanged(result, appId);
            }
        }
    }

    private Context context;
    private SharedPreferences prefs;
    private EventReceiver eventReceiver;
    private Set<StatusListener> listeners;
    /**
     * Per-app pending flags set through setPendingFlag and consumed in runCheck.
     */
    private ConcurrentMap<String, Boolean> flags;
    private Map<String, Integer> statuses;
    private static SubscriptionManager instance;

    static void dispatchStatus(SubscriptionManager subscriptionManager, String appId, int result) {
        subscriptionManager.updateStatus(appId, result);
    }

    static void afterCheck(SubscriptionManager subscriptionManager, String appId) {
        subscriptionManager.refreshDeviceMerge(appId);
    }

    /**
     * Pending until a check has stored a subscription for the app id.
     */
    private boolean isPending(String appId) {
        // Stays true until a successful check stores a record, and again after clearSubscriptions.
        return !prefs.contains(appId);
    }

    public void setPendingFlag(boolean value, String appId) {
        flags.put(appId, value);
    }
    /**
     * Drops every listener, so a later login needs them added again.
     */
    private void unregister(){
        if (!listeners.isEmpty()) {
            listeners.clear();
        }
        LocalBroadcastManager.getInstance(context).unregisterReceiver(eventReceiver);
    }

    /**
     * A subscription push for this device: every stored subscription is checked again.
     */
    class EventReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            // force=true bypasses the cache, so each app stored in the snapshot from getAppIds
            // goes to the network.
            for (String appId : getAppIds()) {
                checkSubscription(true, null, appId);
            }
        }
    }

}
