/*
 * Wraps the try-BMS navigation action with an overlay upsell type and a source, built through the
 * companion factory.
 */
package com.lantavia.antivirus.dashboard

import android.os.Bundle
import androidx.navigation.NavDirections
import com.lantavia.antivirus.R

class TryBmsNavigation {
    private data class ActionTryBms(
        val overlayUpsellType: Int = 0,
        val source: String? = null
    ) : NavDirections {
        override val actionId: Int = R.id.action_tryBms

        override val arguments: Bundle
            get() {
                // Uses the same two argument keys as the dashboard's overlay upsell action, and a
                // null source is stored as null.
                return Bundle().apply {
                    putInt("overlay_upsell_type", overlayUpsellType)
                    putString("source", source)
                }
            }
    }

    companion object Factory {
        fun createAction(overlayUpsellType: Int, source: String?): NavDirections =
            ActionTryBms(overlayUpsellType, source)
    }
}
