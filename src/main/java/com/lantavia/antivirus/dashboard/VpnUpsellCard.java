/*
 * Supplies the VPN upsell card's call-to-action text, icon and description, and leaves the
 * dashboard when the card is used. Icon and description both follow the VPN upsell type stored in
 * settings, resolved through VpnUpsellType, so the two always describe the same variant.
 * Navigation happens only while the dashboard is the current destination.
 */
package com.lantavia.antivirus.dashboard;

import androidx.fragment.app.Fragment;
import androidx.navigation.NavController;
import androidx.navigation.NavDestination;
import androidx.navigation.NavDirections;

import app.main.NavigationUtilsKt;

import com.lantavia.antivirus.R;

import kotlin.jvm.internal.DefaultConstructorMarker;
import kotlin.jvm.internal.Intrinsics;

public final class VpnUpsellCard extends DashboardCard {

    public static final Companion Companion = new Companion(null);

    @Override
    public int getButtonTextRes() {
        return R.string.vpn_small_upsell_card_cta_text;
    }

    @Override
    public int getTitleRes() {
        // A stored type with no matching VpnUpsellType makes the lookup throw
        // NoSuchElementException, so the setting must hold one of the ids 0 to 3.
        return VpnUpsellType.Companion.getDescriptionResourceByType(getSettings().getVpnUpsellType());
    }

    @Override
    public int getIconRes() {
        return VpnUpsellType.Companion.getIconResourceByType(getSettings().getVpnUpsellType());
    }

    @Override
    public void navigate(Fragment fragment) {
        Intrinsics.checkNotNullParameter(fragment, "fragment");
        // With no navigation controller the card does nothing at all.
        NavController navController = NavigationUtilsKt.findNavControllerOrNull(fragment);
        if (navController != null) {
            NavDestination navigationDestination = null;
            NavDestination currentDestination = navController.getCurrentDestination();
            // Comparing the current destination with dashboardFragment means a tap that arrives
            // after the dashboard is no longer current is ignored.
            if (currentDestination != null && currentDestination.getId() == R.id.dashboardFragment) {
                navigationDestination = currentDestination;
            }
            // Only navigate when the dashboard is the current destination
            if (navigationDestination != null) {
                DashboardNavigation.Factory companion = DashboardNavigation.Factory;
                NavDirections navDirections = companion.overlayUpsellAction(2, "dashboard");
                NavController navController2 = NavigationUtilsKt.findNavControllerOrNull(fragment);
                if (navController2 != null) {
                    navController2.navigate(navDirections);
                }
            }
        }
    }

    public static final class Companion {
        public Companion(DefaultConstructorMarker constructorMarker) {
            this();
        }

        private Companion() {
        }
    }
}
