/*
 * Runs as a WorkManager job that turns its input Data into a broadcast PendingIntent aimed at
 * PushReceiver and fires it at once. doWork reads the action key and passes the input to one of
 * two builders, registration or send/unregister, then sends the resulting PendingIntent; a null
 * result becomes failure. Both builders derive the request code from a string hash, so different
 * senders or keys get separate PendingIntents. The Companion checks through WorkManager whether
 * work with a tag is still pending.
 */
package com.bd.android.connect.push;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Build;

import androidx.work.Data;
import androidx.work.ListenableWorker;
import androidx.work.Worker;
import androidx.work.WorkerParameters;

import com.bd.android.shared.BDUtils;
import com.bd.android.shared.WorkManagerUtilsKt;

import androidx.work.WorkInfo;

import app.login.DeviceIdentity;

import kotlin.collections.ArraysKt;

import java.util.Iterator;
import java.util.List;
import java.util.Objects;

import org.json.JSONException;
import org.json.JSONObject;

public final class PushAlarmsWorker extends Worker {
    private static final String TAG = "PushAlarmsWorker";
    /**
     * Application context, used for every Intent and PendingIntent this worker builds.
     */
    private final Context appContext;

    public static final Companion companion = new Companion();

    public PushAlarmsWorker(Context context, WorkerParameters workerParams) {
        super(context, workerParams);
        this.appContext = context.getApplicationContext();
    }

    /**
     * Builds the REGISTRATION broadcast carrying only the sender, with a missing sender turned
     * into "" so the extra is never null. The request code is sender.hashCode(), so each sender
     * gets its own PendingIntent and FLAG_UPDATE_CURRENT refreshes the extras of an existing one
     * for that sender.
     */
    private PendingIntent createRegistrationIntent(Data data) {
        String sender = data.getString("INTENT_EXTRAS_SENDER");
        if (sender == null) {
            sender = "";
        }
        Intent intentRegistration = new Intent(appContext, PushReceiver.class);
        intentRegistration.setAction("com.lantavia.fcm.intent.REGISTRATION");
        intentRegistration.putExtra("INTENT_EXTRAS_SENDER", sender);

        int pendingFlags = PendingIntent.FLAG_UPDATE_CURRENT;
        // FLAG_IMMUTABLE exists only from API 23, so it is added only there.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            pendingFlags |= PendingIntent.FLAG_IMMUTABLE;
        }

        return PendingIntent.getBroadcast(appContext, sender.hashCode(), intentRegistration, pendingFlags);
    }

    /**
     * The action comes from the register flag, which defaults to false, not from the action doWork
     * matched, so input without register=true yields UNREGISTER even when SEND was requested.
     * Throws JSONException when connect_destination is present but not valid JSON.
     */
    private PendingIntent createSendIntent(Data data) throws JSONException {
        String topic = data.getString("push_topic");
        if (topic == null) {
            topic = "";
        }
        String sender = data.getString("INTENT_EXTRAS_SENDER");
        if (sender == null) {
            sender = "";
        }
        String app_id = data.getString("app_id");
        if (app_id == null) {
            app_id = "";
        }
        String google_id = data.getString("google_id");
        boolean register = data.getBoolean("register", false);
        String connectDestination = data.getString("connect_destination");

        Intent intentSend = new Intent(appContext, PushReceiver.class);
        intentSend.setAction(register ? "com.lantavia.fcm.intent.SEND" : "com.lantavia.push.intent.UNREGISTER");
        intentSend.putExtra("push_topic", topic);
        intentSend.putExtra("INTENT_EXTRAS_SENDER", sender);
        intentSend.putExtra("app_id", app_id);
        // google_id is forwarded under the extra name google_token; absent values add no extra.
        if (google_id != null)
            intentSend.putExtra("google_token", google_id);
        if (connectDestination != null)
            intentSend.putExtra("connect_destination", connectDestination.toString());

        // The key combines sender, app id, topic and the parsed destination (null when none is
        // given); it only feeds the request code, since the extras were already set.
        JSONObject json = null;
        if (connectDestination == null) {
            sender = PushKeyBuilder.buildKey(sender, app_id, topic, json);
        } else {
            json = new JSONObject(connectDestination);
            sender = PushKeyBuilder.buildKey(sender, app_id, topic, json);
        }

        int pendingFlags = PendingIntent.FLAG_UPDATE_CURRENT;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            pendingFlags |= PendingIntent.FLAG_IMMUTABLE;
        }

        // Appending "unregister" separates the two request codes for one key: for key "k" they are
        // "k".hashCode() and "kunregister".hashCode().
        return PendingIntent.getBroadcast(appContext, (register ? sender : sender + "unregister").hashCode(), intentSend, pendingFlags);
    }

    @Override
    public ListenableWorker.Result doWork() {
        try {
            // When not logged in the job reports success, so WorkManager does not retry and
            // nothing is broadcast.
            if (!DeviceIdentity.isLoggedIn()) {
                ListenableWorker.Result workerResult = ListenableWorker.Result.success();
                BDUtils.logDebugInfo(TAG, "Worker result: user not logged in!");
                return workerResult;
            }

            String action = getInputData().getString("com.lantavia.fcm.intent.ACTION");
            PendingIntent pendingIntent = null;
            // A missing or unrecognised action leaves pendingIntent null, which ends in failure
            // below.
            if (action != null) {
                switch (action) {
                    case "com.lantavia.fcm.intent.REGISTRATION":
                        Data data = getInputData();
                        pendingIntent = createRegistrationIntent(data);
                        break;
                    case "com.lantavia.fcm.intent.SEND":
                    case "com.lantavia.push.intent.UNREGISTER":
                        data = getInputData();
                        pendingIntent = createSendIntent(data);
                        break;
                }
            }

            BDUtils.logDebugInfo(TAG, "doWork() -> action: " + action + " --- pendingIntent: " + pendingIntent);
            if (pendingIntent != null) {
                // send() can throw PendingIntent.CanceledException, which, like the JSONException,
                // leaves doWork through sneakyThrow instead of becoming a failure result.
                pendingIntent.send();
                ListenableWorker.Result workerResult = ListenableWorker.Result.success();
                BDUtils.logDebugInfo(TAG, "AlarmWorker success");
                return workerResult;
            } else {
                ListenableWorker.Result workerResult = ListenableWorker.Result.failure();
                BDUtils.logDebugInfo(TAG, "AlarmWorker failure");
                return workerResult;
            }
        } catch (Throwable thrown) {
            throw sneakyThrow(thrown);
        }
    }

    // Rethrows checked exceptions unchanged without declaring them.
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        throw (T) thrown;
    }

    public static final class Companion {
        private Companion() {}

        /**
         * True when at least one WorkInfo with this tag is RUNNING or ENQUEUED; a null or empty
         * list, or only other states, gives false. get() blocks until WorkManager answers, and any
         * exception is logged and read as not scheduled.
         */
        public final boolean isTaskScheduled(String tag, Context context) {
            try {
                List workInfos = (List) WorkManagerUtilsKt.getSafeWMInstance(context).getWorkInfosByTag(tag).get();

                boolean isScheduled = true;
                if (!Objects.nonNull(workInfos) || workInfos.isEmpty()) {
                    isScheduled = false;
                } else {
                    isScheduled = false;
                    Iterator it = workInfos.iterator();
                    while (it.hasNext()) {
                        if (ArraysKt.contains(new WorkInfo.State[]{WorkInfo.State.RUNNING, WorkInfo.State.ENQUEUED},
                                ((WorkInfo) it.next()).getState())) {
                            isScheduled = true;
                            break;
                        }
                    }
                }

                BDUtils.logDebugInfo(PushAlarmsWorker.getTag(), "Is task with tag ->" +
                        tag + "<- scheduled? -> " + isScheduled);
                return isScheduled;
            } catch (Exception e) {
                BDUtils.logDebugInfo(PushAlarmsWorker.getTag(),
                        "Task with tag ->" + tag + "<- is not scheduled! Scheduling now...");
                return false;
            }
        }
    }

    public static final String getTag() {
        return TAG;
    }
}
