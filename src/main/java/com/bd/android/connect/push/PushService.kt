/*
 * Receives FCM callbacks for token rotations and data messages. New tokens go through
 * handleRefreshedToken, whether FCM pushes them through onNewToken or
 * PushReceiver.detectFcmChanges fetches them on demand. handleRefreshedToken compares the new
 * token with the one stored in GcmSettings. Only on a change does it reset the status, save the
 * token, ask an already initialized PushManager to refresh its registrations and dispatch a
 * token-changed event. Data messages are marked as received and routed by shape: a content JSON
 * goes to PushBroadcaster.deliverPush and to the login settings, while an alert plus message
 * pair goes to PushBroadcaster.deliverCometChatPush.
 */
package com.bd.android.connect.push

import android.content.Context
import com.bd.android.shared.BDUtils
import com.bd.android.shared.logging.FileLogging
import com.google.firebase.messaging.FirebaseMessagingService
import com.google.firebase.messaging.RemoteMessage
import analytics.EventDispatcher
import app.login.ConnectLoginSettings
import analytics.EventPayload
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import org.json.JSONException
import org.json.JSONObject

/**
 * Service that contains the functionality to connect to FCM
 */
class PushService : FirebaseMessagingService() {

    override fun onNewToken(token: String) {
        handleRefreshedToken(token, applicationContext, "on_new_token")
    }

    override fun onMessageReceived(remoteMessage: RemoteMessage) {
        // Handle received FCM message
        val dataPayload = remoteMessage.data
        // Messages without a data payload, such as notification-only ones, are ignored entirely.
        if (dataPayload.isNotEmpty()) {
            BDUtils.logDebugDebug(TAG, "Message data payload: $dataPayload")
            // Signal that push was received
            PushManager.markMessageReceived()
            // The content key wins: a payload that also carries alert and message is handled only
            // as content.
            if (dataPayload.containsKey("content")) {
                try {
                    val content = dataPayload["content"]
                    BDUtils.logDebugDebug(TAG, "Connect push - content = $content")
                    if (content != null) {
                        val message = JSONObject(content)
                        val appFields = message.optJSONObject("app_fields")
                        // optString yields an empty string for a missing key, so event is null
                        // only when app_fields itself is absent.
                        val event: String? = appFields?.optString("event")
                        if (event != null) {
                            FileLogging.logToFile("Received push: $event")
                        }
                        // forward the content to the payload handler
                        PushBroadcaster.deliverPush(this, message)

                        // The content reaches the payload handler synchronously first, then the
                        // login settings update runs on a background coroutine and may still be
                        // running after this method returns.
                        CoroutineScope(Dispatchers.Default).launch {
                            //set login settings from push content
                            ConnectLoginSettings.applyPushContent(message)
                        }
                    }
                } catch (e: JSONException) {
                    BDUtils.logDebugDebug(TAG, "Error getting content payload")
                }
            } else if (dataPayload.containsKey("alert") && dataPayload.containsKey("message")) {
                try {
                    val messageStr = dataPayload["message"]
                    BDUtils.logDebugDebug(TAG, "CometChat push - content = $messageStr")
                    if (messageStr != null) {
                        PushBroadcaster.deliverCometChatPush(this, JSONObject(messageStr))
                    }
                } catch (e: JSONException) {
                    BDUtils.logDebugDebug(TAG, "Error getting message payload")
                }
            }
        }
    }

    companion object {
        private val TAG = PushService::class.java.simpleName

        /**
         * Method to be called when a refreshed token is received. If the token changed, it is stored and the
         * registrations are refreshed.
         *
         * @param newToken new token
         * @param context context
         * @param source - reached from which phase
         */
        internal fun handleRefreshedToken(newToken: String, context: Context, source: String) {
            BDUtils.logDebugInfo(TAG, "==== START Refreshed FCM token ====")
            val tokenStore = GcmSettings.getInstance(context)
            val oldToken = tokenStore.globalToken
            // Example: a stored token A and an incoming token B give same = false, so B is saved
            // and the registrations are refreshed; an incoming A leaves everything untouched.
            val same = newToken == oldToken
            val changed = !same

            BDUtils.logDebugDebug(TAG, "Old token: ->$oldToken<-")
            BDUtils.logDebugDebug(TAG, "New token: ->$newToken<-")
            if (!same) {
                BDUtils.logDebugDebug(TAG, "The new FCM token is different from the old one. Updating it...")
                // Resetting the status to not_set together with saving the new token keeps the old
                // token's status from carrying over to the new one.
                tokenStore.updateAllEntries("not_set")
                tokenStore.globalToken = newToken
                // If PushManager is not initialized yet, no registrations are refreshed here and
                // the new token is only stored.
                getManagerIfInitialized()?.refreshRegistrations()
                // changed is the negation of same, so within this branch it is always true; source
                // tells where the check came from, e.g. on_new_token from onNewToken or scheduler
                // from PushReceiver.
                EventDispatcher.dispatch(EventPayload("m_push_token_changed", mapOf(
                    "source" to source,
                    "changed" to changed
                )))
            } else {
                BDUtils.logDebugDebug(TAG, "The new FCM token is the same as the old one. Nothing to do here!")
            }
            BDUtils.logDebugInfo(TAG, "==== END Refreshed FCM token ====")
        }

        private fun getManagerIfInitialized() =
            if (PushManager.isInitialized()) PushManager.getInstance() else null
    }
}
