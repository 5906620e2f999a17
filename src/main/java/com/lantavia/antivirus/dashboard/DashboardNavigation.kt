/*
 * Builds the navigation directions that leave the dashboard: an upgrade overlay with no arguments,
 * an overlay upsell and a threats screen. The actions that carry arguments are private data
 * classes reached only through the companion factory. Each builds a new Bundle on every read of
 * its arguments, under fixed string keys.
 */
package com.lantavia.antivirus.dashboard

import android.os.Bundle
import androidx.navigation.ActionOnlyNavDirections
import androidx.navigation.NavDirections
import com.lantavia.antivirus.R

class DashboardNavigation {
    /**
     * Both defaults apply only when the class is built directly; the factory always passes both
     * values.
     */
    private data class ActionDashboardFragmentToOverlayUpsellFragment(
        val overlayUpsellType: Int = 0,
        val source: String? = null
    ) : NavDirections {
        override val actionId: Int = R.id.action_dashboardFragment_to_overlayUpsellFragment

        override val arguments: Bundle
            get() {
                return Bundle().apply {
                    putInt("overlay_upsell_type", overlayUpsellType)
                    // A null source is stored as a null string under the key rather than being
                    // left out.
                    putString("source", source)
                }
            }
    }

    private data class ActionDashboardFragmentToThreatsFragment(
        val source: String?
    ) : NavDirections {
        override val actionId: Int = R.id.action_dashboardFragment_to_threatsFragment

        override val arguments: Bundle
            get() {
                return Bundle().apply {
                    putString("source", source)
                }
            }
    }

    companion object Factory {
        fun upgradeAction(): NavDirections =
            ActionOnlyNavDirections(R.id.action_dashboardFragment_to_overlayUpgradeFragment)

        fun overlayUpsellAction(overlayUpsellType: Int, source: String?): NavDirections =
            ActionDashboardFragmentToOverlayUpsellFragment(
                overlayUpsellType = overlayUpsellType,
                source = source
            )

        fun threatsAction(source: String?): NavDirections =
            ActionDashboardFragmentToThreatsFragment(source)
    }
}
