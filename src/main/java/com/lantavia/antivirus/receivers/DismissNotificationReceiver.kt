/*
 * Records a "closed" notification event when the user dismisses a notification.
 * createDismissIntent builds a broadcast limited to this package that carries the feature, the
 * optional sub-feature and optional key/value pairs, and onReceive unpacks the same extras and
 * passes them to EventTracker.trackNotificationShown. register must have run so a live receiver is
 * listening for the dismiss action when the PendingIntent fires. Both sides share the private
 * action and extra-key constants, so changing a key on one side breaks the round trip.
 */
package com.lantavia.antivirus.receivers

import android.app.PendingIntent
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import com.bd.android.shared.BDHashing
import com.lantavia.antivirus.ec.EventTracker
import androidx.core.content.ContextCompat
import app.features.HighPriorityNotifier

/**
 * Receives an intent with feature and possibly with a sub-feature name which
 * represent FEATURE and SUB_FEATURE metadata. If intent does not contain feature
 * then nothing happens
 */
class DismissNotificationReceiver : BroadcastReceiver() {
    override fun onReceive(context: Context?, intent: Intent?) {
        if (context != null && intent != null && intent.action != null) {
            // Any other action is ignored. Without a feature extra nothing is tracked, while a
            // missing sub-feature is passed through as null.
            if (ACTION_DISMISS_NOTIFICATION == intent.action) {
                val feature = intent.getStringExtra(EXTRA_FEATURE)
                if (feature != null) {
                    val subFeature = intent.getStringExtra(EXTRA_SUB_FEATURE)
                    val extrasArray: Array<Pair<String, String>>
                    // The key/value pairs travel as a serializable map. Turning it back into an
                    // array of pairs lets it be spread into the vararg of trackNotificationShown,
                    // and an empty array is passed when no map was attached.
                    if (intent.hasExtra(EXTRA_KARMA_DATA)) {
                        val extrasMap =
                            intent.getSerializableExtra(EXTRA_KARMA_DATA) as HashMap<String, String>
                        extrasArray = extrasMap.toList().toTypedArray()
                    } else {
                        extrasArray = emptyArray()
                    }
                    EventTracker.getInstance().trackNotificationShown(
                        feature,
                        subFeature,
                        "closed",
                        null,
                        *extrasArray
                    )
                }
            }
        }
    }

    companion object {
        private const val ACTION_DISMISS_NOTIFICATION = "dismiss_notification"
        private const val EXTRA_FEATURE = "feature"
        private const val EXTRA_SUB_FEATURE = "subfeature"
        private const val EXTRA_KARMA_DATA = "KARMA_EXTRA_DATA"

        @JvmStatic
        fun createDismissIntent(
            context: Context,
            feature: String,
            subFeature: String?,
            vararg extraData: Pair<String, String>
        ): PendingIntent {
            val dismissIntent = Intent(ACTION_DISMISS_NOTIFICATION)
            // Limiting the implicit broadcast to the app's own package keeps it from reaching
            // receivers in other apps.
            dismissIntent.setPackage(context.packageName)
            dismissIntent.putExtra(EXTRA_FEATURE, feature)
            dismissIntent.putExtra(EXTRA_SUB_FEATURE, subFeature)
            if (extraData.isNotEmpty()) {
                // LinkedHashMap keeps the pairs in call order, and a repeated key keeps only its
                // last value.
                val extrasMap: HashMap<String, String> = LinkedHashMap()
                for (data in extraData) {
                    extrasMap[data.first] = data.second
                }
                dismissIntent.putExtra(EXTRA_KARMA_DATA, extrasMap)
            }
            // The request code is a hash of feature joined with subFeature, and a null subFeature
            // contributes the text "null". Each feature pair therefore gets its own PendingIntent,
            // while a repeated pair reuses one as the flags from getPendingFlagsLegacy dictate.
            return PendingIntent.getBroadcast(
                context, BDHashing.hash_String(feature + subFeature),
                dismissIntent, HighPriorityNotifier.INSTANCE.pendingFlagsLegacy
            )
        }

        @JvmStatic
        fun register(context: Context) {
            val filter = IntentFilter()
            filter.addAction(ACTION_DISMISS_NOTIFICATION)
            // Registers a fresh receiver instance at runtime for the dismiss action through
            // ContextCompat, with the last argument passed as given.
            ContextCompat.registerReceiver(
                context,
                DismissNotificationReceiver(),
                filter,
                4
            )
        }
    }
}
