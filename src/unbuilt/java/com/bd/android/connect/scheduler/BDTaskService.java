/*
 * Runs tasks scheduled with GcmNetworkManager by turning each one into a broadcast to this app.
 * onRunTask looks up the task's tag in TaskStore and reads the "action", "code" and "data" fields
 * of the stored JSON. It sends them as the broadcast action and the "request_code" and "payload"
 * extras. onInitializeTasks asks TaskStore to reschedule its stored tasks.
 */
package com.bd.android.connect.scheduler;

import android.content.Context;
import android.content.Intent;

import com.bd.android.connect.login.LoginManager;
import com.google.android.gms.gcm.GcmNetworkManager;
import com.google.android.gms.gcm.GcmTaskService;
import com.google.android.gms.gcm.TaskParams;

import org.json.JSONException;
import org.json.JSONObject;

import logging.LogException;
import logging.Logger;

public class BDTaskService extends GcmTaskService {
    private static final String TAG = BDTaskService.class.getSimpleName();

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {

        return super.onStartCommand(intent, flags, startId);
    }

    /**
     * Returns failure when the tag, its stored data or the action is missing. Otherwise it returns
     * success, including when no application context is available and nothing is sent.
     */
    @Override
    public int onRunTask(TaskParams taskParams) {
        Context context = getApplicationContext();
        if (context != null) {
            String tag = taskParams.getTag();
            Logger.log(TAG, "onRunTask(..) tag = " + tag);
            if (tag == null) {
                return GcmNetworkManager.RESULT_FAILURE;
            }
            String taskData = TaskStore.getInstance(context).getTaskData(tag);
            if (taskData == null) {
                return GcmNetworkManager.RESULT_FAILURE;
            }
            Intent intent = new Intent();
            // getValue parses the stored string again on each call, and unparsable data yields
            // null here, which ends the task as a failure.
            String gcmAction = (String) getValue("action", taskData);
            if (gcmAction == null) {
                return GcmNetworkManager.RESULT_FAILURE;
            }
            intent.setAction(gcmAction);
            intent.setPackage(context.getPackageName());
            Object requestCode = getValue("code", taskData);
            if (requestCode != null) {
                // The stored code must be a JSON integer to pass this cast.
                intent.putExtra("request_code", ((Integer) requestCode).intValue());
            }
            String data = (String) getValue("data", taskData);
            if (data != null) {
                intent.putExtra("payload", data);
            }
            try {
                if (LoginManager.getInstance() != null)
                    Logger.log(LoginManager.getInstance().getLogTag(), "BDTaskService.onRunTask with action " + gcmAction);
            } catch (LogException lex) {
/* ignore */
            }
            context.sendBroadcast(intent);
            Logger.log(TAG, "sendBroadcast(..) tag = " + tag);
        }
        return GcmNetworkManager.RESULT_SUCCESS;
    }

    @Override
    public void onInitializeTasks() {
        super.onInitializeTasks();
        Context context = getApplicationContext();
        TaskStore.getInstance(context).reschedule();
    }

    /**
     * Returns null both for a missing key and for text that is not a JSON object.
     */
    private Object getValue(String key, String storedData) {
        try {
            JSONObject jsonObj = new JSONObject(storedData);
            return jsonObj.opt(key);
        } catch (JSONException jex) {
            Logger.log(TAG, "getValue(..) " + jex.getMessage());
            return null;
        }
    }
}
