/*
 * Supplies the VPN upsell card's call-to-action text, icon and description, and leaves the
 * dashboard when the card is used. Icon and description both follow the VPN upsell type stored in
 * settings, resolved through VpnUpsellType, so the two always describe the same variant.
 * Navigation happens only while the dashboard is the current destination.
 */
package com.lantavia.antivirus.dashboard;

import androidx.fragment.app.Fragment;

import app.startup.NavigationExtensionsKt;

import com.lantavia.antivirus.R;

import y3.d1_2;
import y3.e1_2;
import y3.j0_2;

public final class VpnUpsellCard extends UpsellCard {

    public static final Companion Companion = new Companion(null);

    @Override
    public int getCtaTextResource() {
        return R.string.vpn_small_upsell_card_cta_text;
    }

    @Override
    public int getDescriptionResource() {
        // A stored type with no matching VpnUpsellType makes the lookup throw
        // NoSuchElementException, so the setting must hold one of the ids 0 to 3.
        return VpnUpsellType.Companion.getDescriptionResourceByType(getSettings().getVpnUpsellType());
    }

    @Override
    public int getIconResource() {
        return VpnUpsellType.Companion.getIconResourceByType(getSettings().getVpnUpsellType());
    }

    @Override
    public void navigate(Fragment fragment) {
        bm.t_2.e(fragment, "fragment");
        // With no navigation controller the card does nothing at all.
        j0_2 navController = NavigationExtensionsKt.findFragmentNavControllerOrNull(fragment);
        if (navController != null) {
            d1_2 navigationDestination = null;
            d1_2 currentDestination = navController.n();
            // Comparing the current destination with dashboardFragment means a tap that arrives
            // after the dashboard is no longer current is ignored.
            if (currentDestination != null && currentDestination.p() == R.id.dashboardFragment) {
                navigationDestination = currentDestination;
            }
            // Only navigate when the dashboard is the current destination
            if (navigationDestination != null) {
                DashboardNavigation.Companion companion = DashboardNavigation.Companion;
                e1_2 navDirections = companion.createDirections(2, "dashboard");
                j0_2 navController2 = NavigationExtensionsKt.findFragmentNavControllerOrNull(fragment);
                if (navController2 != null) {
                    navController2.F(navDirections);
                }
            }
        }
    }

    public static final class Companion {
        public Companion(bm.k_2 constructorMarker) {
            this();
        }

        private Companion() {
        }
    }
}
