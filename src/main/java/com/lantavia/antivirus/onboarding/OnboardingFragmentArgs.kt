/*
 * Reads this fragment's optional "source" navigation argument from a Bundle.
 */
package com.lantavia.antivirus.onboarding

import android.os.Bundle
import androidx.navigation.NavArgs

data class OnboardingFragmentArgs(
        val source: String? = null
) : NavArgs {

    companion object {
        @JvmStatic
        @Suppress("DEPRECATION")
        fun fromBundle(bundle: Bundle): OnboardingFragmentArgs {
            // The class loader is set on the bundle before any value is read from it.
            bundle.classLoader = OnboardingFragmentArgs::class.java.classLoader
            val __source : String?
            if (bundle.containsKey("source")) {
                __source = bundle.getString("source")
            } else {
                __source = null
            }
            return OnboardingFragmentArgs(__source)
        }
    }
}
