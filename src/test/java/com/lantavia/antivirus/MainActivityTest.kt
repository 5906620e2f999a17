/*
 * Checks with Robolectric that a first launch of MainActivity opens the onboarding destination in
 * the nav host and shows its enable-protection button.
 */
package com.lantavia.antivirus

import android.view.View
import androidx.fragment.app.FragmentActivity
import androidx.navigation.fragment.NavHostFragment
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class MainActivityTest {
    @Test
    fun firstStartShowsTheTerms() {
        val activity: FragmentActivity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        val host = activity.supportFragmentManager.findFragmentById(R.id.nav_container) as NavHostFragment
        // currentDestination is nullable, so a graph with no current destination gives a null id
        // and fails this check.
        assertEquals(R.id.onboardingFragment, host.navController.currentDestination?.id)
        assertEquals(View.VISIBLE, activity.findViewById<View>(R.id.enable_protection_button).visibility)
    }
}
