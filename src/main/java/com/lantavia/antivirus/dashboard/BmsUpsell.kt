/*
 * Dashboard card that shows the feature upsell picked by the stored upsell type and opens the
 * overlay upsell screen when tapped.
 */
package com.lantavia.antivirus.dashboard

import androidx.annotation.DrawableRes
import androidx.annotation.StringRes
import androidx.fragment.app.Fragment
import com.lantavia.antivirus.R
import app.main.findNavControllerOrNull

class BmsUpsell : DashboardCard() {
    @StringRes
    override fun getTitleRes(): Int {
        return BmsFeature.descriptionResourceForType(settings.bmsUpsellType)
    }

    @DrawableRes
    override fun getIconRes(): Int {
        return BmsFeature.iconResourceForType(settings.bmsUpsellType)
    }

    @StringRes
    override fun getButtonTextRes(): Int {
        return R.string.bms_upsell_cta_text
    }

    override fun navigate(fragment: Fragment) {
        // Navigates only while the dashboard is the current destination, so a tap after leaving
        // it, or a missing nav controller, does nothing.
        if (fragment.findNavControllerOrNull()?.currentDestination?.id == R.id.dashboardFragment) {
            // Passes the fixed type 1, not the stored type used for the title and icon.
            val directions = DashboardNavigation.overlayUpsellAction(1, "dashboard")
            fragment.findNavControllerOrNull()?.navigate(directions)
        }
    }

    companion object
}
