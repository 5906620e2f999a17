/*
 * Turns a scheduled task into a broadcast to this app's own package, as a WorkManager worker. It
 * reads the "tag" from its input data and looks up the task's JSON string by that tag through
 * BDTaskScheduler. It then drops the stored entry if the task is one-off and broadcasts an Intent
 * built from the JSON's "action", "code" and "data" fields.
 */
package com.bd.android.shared.scheduler

import android.content.Context
import android.content.Intent

import androidx.work.ListenableWorker.Result
import androidx.work.Worker
import androidx.work.WorkerParameters

import com.bd.android.shared.BDUtils

import org.json.JSONException
import org.json.JSONObject

class BDTaskWorker(context: Context, workerParameters: WorkerParameters) :
    Worker(context, workerParameters) {

    /**
     * Parses the whole string on every call and returns the raw value for the key, or null when
     * the key is absent or the string is not valid JSON; doWork calls it once per field.
     */
    private fun getValue(key: String, jsonString: String): Any? {
        return try {
            val jsonObject = JSONObject(jsonString)
            jsonObject.opt(key)
        } catch (e: JSONException) {
            BDUtils.logDebugError(TAG, "getValue(..) ${e.message}")
            null
        }
    }

    override fun doWork(): Result {
        val tag = inputData.getString("tag")
        if (tag == null) {
            BDUtils.logDebugInfo(TAG, "doWork(..) Result.failure() inputData.getString(TASK_TAG) == null")
            return Result.failure()
        }

        BDUtils.logDebugInfo(TAG, "doWork(..) tag = $tag")

        val dataString = BDTaskScheduler.getInstance(applicationContext).optStringData(tag)
        if (dataString == null) {
            BDUtils.logDebugInfo(TAG, "doWork(..) tag = $tag Result.failure() optStringData(tag) == null")
            return Result.failure()
        }
        // This runs only after the data string has been read, so a one-off task's data is in hand
        // before its stored entry is removed.
        BDTaskScheduler.getInstance(applicationContext).removeFromPrefIfOneOff(tag)

        val intent = Intent()
        val action = getValue("action", dataString) as String
        val code = getValue("code", dataString)
        if (code != null) {
            intent.putExtra("request_code", code as Int)
        }
        val payload = getValue("data", dataString) as String?
        if (payload != null) {
            intent.putExtra("payload", payload)
        }
        // Limiting the Intent to this app's package keeps the broadcast from reaching receivers in
        // other apps.
        intent.setPackage(applicationContext.packageName)
        intent.action = action
        applicationContext.sendBroadcast(intent)
        BDUtils.logDebugError(TAG, "sendBroadcast(..) tag = $tag")

        return Result.success()
    }

    companion object {
        private const val TAG = "BDTaskWorker"
    }
}
