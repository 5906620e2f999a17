/*
 * Supplies the upgrade card's string and drawable resources to the dashboard, and on a tap follows
 * the upgrade action through the fragment's NavController.
 */
package com.lantavia.antivirus.dashboard;

import androidx.fragment.app.Fragment;
import androidx.navigation.NavController;
import androidx.navigation.NavDestination;

import app.main.NavigationUtilsKt;

import com.lantavia.antivirus.R;

/**
 * The upgrade offer card; a tap opens the upgrade overlay from the dashboard.
 */
public final class UpgradeOfferCard extends DashboardCard {

    @Override
    public int getTitleRes() {
        return R.string.upgrade_card_title;
    }

    @Override
    public int getIconRes() {
        return R.drawable.ic_lantavia;
    }

    @Override
    public int getButtonTextRes() {
        return R.string.upgrade_card_cta_text;
    }

    /**
     * This is not part of DashboardCard, so a caller must hold an UpgradeOfferCard to read the
     * label.
     */
    public int getLabelRes() {
        return R.string.upgrade_card_label;
    }

    @Override
    public void navigate(Fragment fragment) {
        NavController navController = NavigationUtilsKt.findNavControllerOrNull(fragment);
        NavDestination currentDestination = navController != null ? navController.getCurrentDestination() : null;
        // Navigates only while the dashboard is the current destination. With no NavController, no
        // current destination, or another screen already current (for example after an earlier tap
        // navigated), the tap is ignored.
        if (currentDestination != null && currentDestination.getId() == R.id.dashboardFragment) {
            navController.navigate(DashboardNavigation.Factory.upgradeAction());
        }
    }
}
