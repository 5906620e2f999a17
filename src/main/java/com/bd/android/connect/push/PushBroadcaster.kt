/*
 * Builds the intent filter for push receivers and turns incoming push JSON into local broadcasts.
 * createIntentFilter matches the action that deliverPush sends, requires the bdpush scheme and
 * accepts one authority per allowed app id. As a result, a receiver registered with it gets only
 * pushes whose target authority is one of those ids. Both deliver methods copy JSON entries into a
 * Bundle, set a scheme and authority URI on the intent and send it through LocalBroadcastManager,
 * so only receivers in the same process receive them.
 */
package com.bd.android.connect.push

import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.net.Uri
import android.os.Bundle
import com.bd.android.shared.BDUtils
import com.bd.android.shared.SharedUtils
import org.json.JSONException
import org.json.JSONObject
import androidx.localbroadcastmanager.content.LocalBroadcastManager
import com.bd.android.shared.logging.FileLogging

internal object PushBroadcaster {

    /**
     * Creates the receiver intent filter
     */
    fun createIntentFilter(partnerId: String, appId: String, oldAppIds: Set<String> = emptySet()): IntentFilter {
        val messageFilter = IntentFilter("com.lantavia.fcm.intent.RECEIVE")

        //main appid
        val managementAppId = "$partnerId.connect_mgmt"
        messageFilter.addDataAuthority(appId, null)
        //management app id
        messageFilter.addDataAuthority(managementAppId, null)

        //old appids - cannot be equal with [appId] nor [managementAppId]
        oldAppIds.filter { it != appId && it != managementAppId }.forEach {
            messageFilter.addDataAuthority(it, null)
        }
        messageFilter.addDataScheme("bdpush")

        return messageFilter
    }

    /**
     * Process CometChat pushes and send them via broadcast receiver
     */
    @JvmStatic
    fun deliverCometChatPush(context: Context, message: JSONObject) {
        BDUtils.logDebugDebug(TokenHandler.TAG, "processCometChatPushContent() - message = $message")

        val receiverBundle = Bundle()
        for (key in message.keys()) {
            // optString turns each value, nested objects and numbers included, into its string
            // form, so receivers read every extra as a string.
            receiverBundle.putString(key, message.optString(key))
        }

        val receiverIntent = Intent("com.lantavia.cometchat.fcm.intent.RECEIVE")
        receiverIntent.putExtras(receiverBundle)
        val cometUriBuilder = Uri.Builder()
        cometUriBuilder.scheme("cometchatpush")
        cometUriBuilder.authority("com.lantavia.chatandroidsdk")
        receiverIntent.data = cometUriBuilder.build()

        BDUtils.logDebugDebug(TokenHandler.TAG, "processCometChatPushContent() - sendBroadcast()")
        LocalBroadcastManager.getInstance(context).sendBroadcast(receiverIntent)
    }

    /**
     * Delivers pushes via broadcast receiver
     */
    @JvmStatic
    @Throws(JSONException::class)
    fun deliverPush(context: Context, content: JSONObject) {
        val receiverBundle = Bundle()
        for (key in content.keys()) {
            // Only entries whose value is a JSONObject are copied, as their JSON text; top-level
            // strings, numbers and arrays are left out of the bundle.
            if(content.get(key) is JSONObject) {
                receiverBundle.putString(key, content.optString(key))
            }
        }

        FileLogging.logToFile("Push content: $content")

        val receiverIntent = Intent("com.lantavia.fcm.intent.RECEIVE")
        receiverIntent.putExtras(receiverBundle)

        //the receiver intent MUST have a valid authority, otherwise it will not work!
        val authority = BDUtils.getTargetAppId(receiverBundle)
        // If no target app id is found, the intent goes out with no data. Filters from
        // createIntentFilter require the bdpush scheme, so they will not match it.
        if(authority != null) {
            val uriBuilder = Uri.Builder()
            uriBuilder.scheme("bdpush")
            uriBuilder.authority(authority)
            receiverIntent.data = uriBuilder.build()
        }

        BDUtils.logToFirebase(SharedUtils.getCrashReporter(),"PushService.onMessageReceived")
        LocalBroadcastManager.getInstance(context).sendBroadcast(receiverIntent)
    }

}
