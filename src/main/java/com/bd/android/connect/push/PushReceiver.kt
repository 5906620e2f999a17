/*
 * Turns app broadcasts into push-registration calls on PushManager and re-checks the FCM token on
 * request. onReceive drops null input and lazily initializes PushManager with the application
 * context. It then dispatches on the action string. Registration needs only the sender extra,
 * sending a token and unregistering need the sender, topic and app id (plus the token for
 * sending), and the token check hands off to detectFcmChanges. detectFcmChanges fetches the
 * current FCM token and passes it to PushService.handleRefreshedToken with a label naming where
 * the check came from.
 */
package com.bd.android.connect.push

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import com.bd.android.shared.BDUtils
import com.google.firebase.messaging.FirebaseMessaging
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import org.json.JSONException
import org.json.JSONObject

/**
 * PushReceiver handles FCM push related broadcasts: registration, sending the token, unregistration and token checks.
 */
class PushReceiver : BroadcastReceiver() {

    override fun onReceive(context: Context?, intent: Intent?) {
        if (context == null || intent == null) {
            return
        }
        val action = intent.action ?: return

        BDUtils.logDebugDebug(className, "connect.push.PushReceiver onReceive action: $action")
        val app = intent.getStringExtra("INTENT_EXTRAS_SENDER")
        // Initialization happens before the action switch, so every branch below runs with
        // PushManager already set up, and it uses the application context rather than the
        // short-lived receiver context.
        if (!PushManager.isInitialized()) {
            PushManager.initialize(context.applicationContext)
        }
        when (action) {
            "com.lantavia.fcm.intent.REGISTRATION" -> {
                if (app != null) {
                    PushManager.getInstance().register(app, null, null)
                }
            }
            "com.lantavia.fcm.intent.SEND" -> {
                val pushToken = intent.getStringExtra("google_token")
                val topic = intent.getStringExtra("push_topic")
                val appName = intent.getStringExtra("app_id")
                val destStr = intent.getStringExtra("connect_destination")

                // A missing or malformed destination does not block the send: the parse error is
                // swallowed, dest stays null and is passed on as null.
                var dest: JSONObject? = null
                if (destStr != null) {
                    try {
                        dest = JSONObject(destStr)
                    } catch (ignored: JSONException) {
                    }
                }
                // If any required extra is missing, the broadcast is dropped silently and nothing
                // is reported back to the sender.
                if (app != null && pushToken != null && topic != null && appName != null) {
                    PushManager.getInstance().sendToken(app, pushToken, appName, topic, dest, null)
                }
            }
            "com.lantavia.push.intent.UNREGISTER" -> {
                val appName = intent.getStringExtra("app_id")
                val topic = intent.getStringExtra("push_topic")
                val destStr = intent.getStringExtra("connect_destination")

                var dest: JSONObject? = null
                if (destStr != null) {
                    try {
                        dest = JSONObject(destStr)
                    } catch (ignored: JSONException) {
                    }
                }
                // Unregistering needs no push token, only the sender, topic and app id.
                if (app != null && topic != null && appName != null) {
                    PushManager.getInstance().unregister(app, appName, topic, dest, null)
                }
            }
            "com.lantavia.push.intent.CHECK_FOR_NEW_TOKEN" -> {
                val appContext = context.applicationContext
                detectFcmChanges(appContext, "scheduler")
            }
        }
    }

    companion object {
        private val className: String = PushReceiver::class.java.simpleName

        /**
         * Requests the current FCM token and passes it to [PushService.handleRefreshedToken], which updates the stored
         * token and refreshes the registrations if it changed.
         */
        internal fun detectFcmChanges(context: Context, source: String) {
            // The coroutine only registers the completion listener and returns, so onReceive
            // finishes before the token arrives and the result is handled later in the listener.
            CoroutineScope(Dispatchers.Default).launch {
                FirebaseMessaging.getInstance().token.addOnCompleteListener { task ->
                    if (task.isSuccessful) {
                        BDUtils.logDebugDebug(
                            className,
                            "Successfully obtained FCM token after init! Will check if another register is required!"
                        )
                        // The source label, such as scheduler from the receiver, ends up in the
                        // token-changed event that handleRefreshedToken dispatches.
                        PushService.handleRefreshedToken(task.result, context, source)
                    } else {
                        BDUtils.logDebugDebug(className, "Error obtaining FCM token after init!")
                    }
                }
            }
        }
    }
}
