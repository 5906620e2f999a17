/*
 * Handles one broadcast action that asks for a settings request: it reads a JSON payload string
 * from the intent extras, takes app_id and partner_id from it, initializes the BraraVia object if
 * needed and sends the request. A missing payload, malformed JSON and unknown actions are only
 * logged.
 */
package com.bd.android.connect.braravia

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import com.bd.android.shared.BDUtils
import braravia.BraraVia
import org.json.JSONException
import org.json.JSONObject

class BraraViaReceiver : BroadcastReceiver() {

    private val TAG = "BraraViaReceiver"

    override fun onReceive(context: Context, intent: Intent) {
        val action = intent.action
        BDUtils.logDebugDebug(TAG, "received action=" + action)
        if (action == "com.lantavia.connect.jwt.settings.request") {
            try {
                val bundle = intent.extras
                val payload = bundle?.getString("payload")
                if (payload == null) {
                    BDUtils.logDebugError(TAG, "onReceive payload is null, cannot get appId and partnerId")
                    return
                }
                val json = JSONObject(payload)
                // Missing keys become empty strings instead of raising, so init can still run with
                // absent ids.
                val appId = json.optString("app_id", "")
                val partnerId = json.optString("partner_id", "")

                val braraVia = BraraVia
                // The payload's ids are used only for the first init; once it is initialized,
                // later payloads only trigger the request and their ids are ignored.
                if(!braraVia.isInitialized()) {
                    braraVia.init(context, appId, partnerId)
                }
                braraVia.sendBraraViaRequest()
                BDUtils.logDebugDebug(TAG, "JWT settings request sent")
            } catch (e: JSONException) {
                BDUtils.logDebugError(TAG, "onReceive Payload Error " + e.message)
            }
        } else {
            BDUtils.logDebugError(TAG, "unknown action received, check the code")
        }
    }
}
