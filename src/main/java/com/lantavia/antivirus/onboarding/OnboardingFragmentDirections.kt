/*
 * Sends this fragment's navigation to the global dashboard action, passing source through
 * unchanged.
 */
package com.lantavia.antivirus.onboarding

import app.main.MainNavDirections
import androidx.navigation.NavDirections

class OnboardingFragmentDirections private constructor() {
  companion object {
    fun createDirections(source: String): NavDirections = MainNavDirections.actionGlobalDashboard(source)
  }
}
