/*
 * A single process-wide instance keeps each task's JSON record in a private preferences file and
 * pairs it with a unique WorkManager job named by the same tag. The record and the queued work
 * always share one key. Scheduling writes the record first and enqueues only if that write
 * succeeded, while cancelling removes both. Because one-off and periodic tags use different
 * prefixes, one action can have a one-off and a periodic task at the same time.
 * removeFromPrefIfOneOff drops a record only when it was stored as one-off, so periodic records
 * stay across runs.
 */
package com.bd.android.shared.scheduler;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.SharedPreferences;

import androidx.work.Constraints;
import androidx.work.Data;
import androidx.work.ExistingPeriodicWorkPolicy;
import androidx.work.ExistingWorkPolicy;
import androidx.work.NetworkType;
import androidx.work.OneTimeWorkRequest;
import androidx.work.PeriodicWorkRequest;

import com.bd.android.shared.BDUtils;
import com.bd.android.shared.WorkManagerUtilsKt;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.concurrent.TimeUnit;

/**
 * Schedules one-off and periodic tasks on WorkManager. Each task is stored under its tag as JSON
 * (action, request code, data); when it is due, BDTaskWorker reads it back and broadcasts the
 * action to this app's own receivers. A task is identified by its action, so scheduling the same
 * action again keeps the existing task unless updateCurrent is set.
 */
public final class BDTaskScheduler {
    private static final String TAG = "BDTaskScheduler";

    /**
     * The constructor keeps only the application context, so this static reference does not hold
     * the caller's activity.
     */
    @SuppressLint("StaticFieldLeak")
    private static BDTaskScheduler instance;

    private final Context context;
    private final SharedPreferences prefs;

    private BDTaskScheduler(Context context) {
        this.context = context.getApplicationContext();
        this.prefs = this.context.getSharedPreferences("bd_task_scheduler", Context.MODE_PRIVATE);
    }

    /**
     * Only the context of the first call is used, and later calls ignore theirs; the lock stops
     * two threads from each creating an instance.
     */
    public static synchronized BDTaskScheduler getInstance(Context context) {
        if (instance == null) {
            instance = new BDTaskScheduler(context);
        }
        return instance;
    }

    /**
     * For example, action "sync" gives "one_off_sync" here and "periodic_sync" below, and the two
     * never collide.
     */
    private static String oneOffTag(String action) {
        return "one_off_" + action;
    }

    private static String periodicTag(String action) {
        return "periodic_" + action;
    }

    /**
     * Builds the record and returns false only when the JSON cannot be built. For example,
     * store("one_off_x", 7, "x", null, false) saves {"action":"x","code":7,"periodic":false}, and
     * "data" is left out when data is null.
     */
    private boolean store(String tag, int requestCode, String action, String data, boolean periodic) {
        try {
            JSONObject task = new JSONObject();
            task.put("action", action);
            task.put("code", requestCode);
            if (data != null) {
                task.put("data", data);
            }
            task.put("periodic", periodic);
            // apply() writes to disk in the background, but the in-memory preferences change at
            // once, so optStringData sees the new record right away.
            prefs.edit().putString(tag, task.toString()).apply();
            return true;
        } catch (JSONException e) {
            BDUtils.logDebugError(TAG, "store(..) " + e.getMessage());
            return false;
        }
    }

    /**
     * Work that needs the network waits until a connection exists; otherwise it runs whether or
     * not one exists.
     */
    private static Constraints constraints(boolean requiresNetwork) {
        return new Constraints.Builder()
                .setRequiredNetworkType(requiresNetwork ? NetworkType.CONNECTED : NetworkType.NOT_REQUIRED)
                .build();
    }

    public void scheduleOneOffTask(int requestCode, String action, String data, long delaySeconds,
                                   boolean requiresNetwork, boolean updateCurrent) {
        String tag = oneOffTag(action);
        // If updateCurrent is false and a record already exists, that record and its code and data
        // stay as they are, and the KEEP policy below leaves the queued work alone. If the write
        // fails, the method returns without enqueuing.
        if ((updateCurrent || optStringData(tag) == null) && !store(tag, requestCode, action, data, false)) {
            return;
        }
        // The worker's input carries only the tag; everything else comes from the stored record.
        OneTimeWorkRequest request = new OneTimeWorkRequest.Builder(BDTaskWorker.class)
                .setInitialDelay(delaySeconds, TimeUnit.SECONDS)
                .setConstraints(constraints(requiresNetwork))
                .setInputData(new Data.Builder().putString("tag", tag).build())
                .addTag(tag)
                .build();
        // REPLACE cancels any pending work of this name and enqueues this request, which starts
        // the delay again; KEEP ignores this request while work of that name is pending.
        WorkManagerUtilsKt.getSafeWMInstance(context).enqueueUniqueWork(tag,
                updateCurrent ? ExistingWorkPolicy.REPLACE : ExistingWorkPolicy.KEEP, request);
    }

    public void schedulePeriodicTask(int requestCode, String action, String data, long intervalSeconds,
                                     long flexSeconds, boolean requiresNetwork, boolean updateCurrent) {
        String tag = periodicTag(action);
        // Same rule as for one-off tasks: an existing record is replaced only when updateCurrent
        // is set.
        if ((updateCurrent || optStringData(tag) == null) && !store(tag, requestCode, action, data, true)) {
            return;
        }
        PeriodicWorkRequest request = new PeriodicWorkRequest.Builder(BDTaskWorker.class,
                intervalSeconds, TimeUnit.SECONDS, flexSeconds, TimeUnit.SECONDS)
                // WorkManager runs a first period at interval - flex; the delay puts it one interval on.
                .setInitialDelay(flexSeconds, TimeUnit.SECONDS)
                .setConstraints(constraints(requiresNetwork))
                .setInputData(new Data.Builder().putString("tag", tag).build())
                .addTag(tag)
                .build();
        // UPDATE changes the existing periodic work in place with this request's settings instead
        // of cancelling it.
        WorkManagerUtilsKt.getSafeWMInstance(context).enqueueUniquePeriodicWork(tag,
                updateCurrent ? ExistingPeriodicWorkPolicy.UPDATE : ExistingPeriodicWorkPolicy.KEEP, request);
    }

    public void cancelOneOffTask(String action) {
        cancel(oneOffTag(action));
    }

    public void cancelPeriodicTask(String action) {
        cancel(periodicTag(action));
    }

    /**
     * The record and the unique work are removed under the same tag, so a later schedule call
     * finds no record and writes a new one.
     */
    private void cancel(String tag) {
        prefs.edit().remove(tag).apply();
        WorkManagerUtilsKt.getSafeWMInstance(context).cancelUniqueWork(tag);
    }

    /**
     * The stored JSON of the task with this tag, or null when none is stored.
     */
    public String optStringData(String tag) {
        // A null result is what lets the schedule methods treat a task as new.
        return prefs.getString(tag, null);
    }

    /**
     * optBoolean gives false when "periodic" is missing, so a record without the flag is removed
     * as a one-off. A record that is not valid JSON is logged and left in place.
     */
    public void removeFromPrefIfOneOff(String tag) {
        String task = optStringData(tag);
        if (task == null) {
            return;
        }
        try {
            if (!new JSONObject(task).optBoolean("periodic")) {
                prefs.edit().remove(tag).apply();
            }
        } catch (JSONException e) {
            BDUtils.logDebugError(TAG, "removeFromPrefIfOneOff(..) " + e.getMessage());
        }
    }
}
