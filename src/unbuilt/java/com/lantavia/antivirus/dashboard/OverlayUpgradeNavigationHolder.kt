/*
 * Gives callers upgrade-screen directions by passing the source straight to
 * MainNavDirections.toUpgradeScreen.
 */
package com.lantavia.antivirus.dashboard

import androidx.navigation.NavDirections
import app.main.MainNavDirections

class OverlayUpgradeNavigationHolder {
    companion object {
        fun upgradeDirections(source: String?): NavDirections =
            MainNavDirections.toUpgradeScreen(source)
    }
}
