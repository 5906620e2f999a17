/*
 * These Robolectric tests cover the app's first run: accepting the terms, the overlay shown when
 * the companion app is present, reminder notifications over simulated days, permission requests,
 * and the end-of-life screen. Each test starts from TestDevice.setUp with all-files access turned
 * off. The helpers drain the main looper after each launch or click, so navigation and dialogs
 * have settled before anything is asserted. later moves the looper clock and then runs the
 * WorkManager work that has fallen due, and that work is what posts the reminders.
 */
package com.lantavia.antivirus

import android.Manifest
import android.app.Activity
import android.app.Notification
import android.app.NotificationManager
import android.content.Intent
import android.net.Uri
import android.os.Looper
import android.provider.Settings
import android.text.Spanned
import android.text.style.ClickableSpan
import android.view.View
import android.widget.TextView
import androidx.fragment.app.FragmentActivity
import androidx.navigation.fragment.NavHostFragment
import app.permission.PermissionDialog
import com.bd.android.shared.LicenseActivator
import com.lantavia.antivirus.fragments.eol.EoL4xActivity
import com.lantavia.antivirus.permissions.PermissionManager
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import java.time.Duration

/**
 * First run, onboarding reminders, permissions and the end-of-life screen.
 */
@RunWith(RobolectricTestRunner::class)
class FirstRunTest {
    private val app = RuntimeEnvironment.getApplication()

    @Before
    fun setUp() {
        TestDevice.setUp(app)
        // With access off, turning on the storage scan has to go through PermissionManager.
        TestDevice.setFileAccess(app, false)
    }

    /**
     * Runs the tasks already queued on the main looper without moving the clock.
     */
    private fun idle() = shadowOf(Looper.getMainLooper()).idle()

    /**
     * Each call builds a new MainActivity through its full setup and drains the looper, so a
     * second call acts as a later launch of the app.
     */
    private fun launch(): MainActivity = Robolectric.buildActivity(MainActivity::class.java).setup().get().also { idle() }

    /**
     * Returns the current destination id of the NavHostFragment in nav_container, or null if there
     * is none yet.
     */
    private fun FragmentActivity.destination() =
        (supportFragmentManager.findFragmentById(R.id.nav_container) as NavHostFragment).navController.currentDestination?.id

    private fun Activity.click(id: Int) {
        findViewById<View>(id).performClick()
        idle()
    }

    /**
     * The checkbox must come first; clicking the button alone leaves the app on onboarding.
     */
    private fun accept(activity: Activity) {
        activity.click(R.id.terms_agreement_checkbox)
        activity.click(R.id.enable_protection_button)
    }

    /**
     * Counts only the posted notifications whose title matches one of the two onboarding reminder
     * strings, so other notifications don't change the count.
     */
    private fun reminders() = shadowOf(app.getSystemService(NotificationManager::class.java)).allNotifications
        .count { it.extras.getString(Notification.EXTRA_TITLE) in listOf(app.getString(R.string.on_boarding_no_configure_first_notif_title), app.getString(R.string.on_boarding_no_configure_second_notif_title)) }

    private fun later(duration: Duration) {
        // idleFor moves the looper clock and runs the delayed tasks that fall within it, so the
        // work they schedule is due when runDueWork runs.
        shadowOf(Looper.getMainLooper()).idleFor(duration)
        TestDevice.runDueWork(app)
        // Work started while a background worker ends may run on that worker's thread.
        TestDevice.finishWork(app)
    }

    @Test
    fun acceptingTheTermsSetsTheAppUpAndLaterLaunchesSkipThem() {
        val first = launch()
        assertEquals(R.id.onboardingFragment, first.destination())
        val terms = first.findViewById<TextView>(R.id.terms_of_use_text).text as Spanned
        val link = terms.getSpans(0, terms.length, ClickableSpan::class.java).single()
        // The "##" markers are stripped from the shown text, and the one clickable span covers
        // exactly "Terms of use".
        assertEquals(app.getString(R.string.onboarding_terms_of_use_text).replace("##", ""), terms.toString())
        assertEquals("Terms of use", terms.substring(terms.getSpanStart(link), terms.getSpanEnd(link)))
        first.click(R.id.enable_protection_button)
        assertEquals("no agreement, no set-up", R.id.onboardingFragment, first.destination())
        assertFalse(AppServices.getPreferences().isEulaAccepted)

        accept(first)
        assertEquals(R.id.dashboardFragment, first.destination())
        assertTrue(AppServices.getPreferences().isEulaAcceptedAndVerified)
        assertTrue("own scanning on", LicenseActivator.getInstance().thirdPartyLicenseStatus)
        // A fresh launch after accepting goes straight to the dashboard.
        assertEquals(R.id.dashboardFragment, launch().destination())
    }

    @Test
    fun withTheCompanionAppInstalledAcceptingShowsTheAlreadyProtectedOverlay() {
        // Installs the companion package with an APK holding "clean", with a licensed companion
        // state.
        TestDevice.install(app, "com.lantavia.security", "clean")
        TestDevice.installCompanion(app, com.lantavia.antivirus.upsell.UpsellTest.Licensed())
        accept(launch())
        assertEquals(R.id.overlayIsBmsInstalledFragment, launch().destination())
    }

    @Test
    fun aDayWithoutAcceptingBringsRemindersThatOpenTheAppUntilTheTermsAreAccepted() {
        val activity = launch()
        val notifications = app.getSystemService(NotificationManager::class.java)
        later(Duration.ofHours(23))
        // After 23 hours there is still no reminder; the 24th hour brings the first one.
        assertEquals(0, reminders())
        later(Duration.ofHours(1))
        assertEquals(1, reminders())
        val reminder = shadowOf(notifications).allNotifications.single()
        assertEquals(app.getString(R.string.on_boarding_no_configure_first_notif_title), reminder.extras.getString(Notification.EXTRA_TITLE))
        // Tapping the reminder opens MainActivity.
        assertEquals(MainActivity::class.java.name, shadowOf(reminder.contentIntent).savedIntent.component?.className)

        notifications.cancelAll()
        // Once the first reminder is cleared, four days and one hour later bring exactly one more.
        later(Duration.ofDays(4).plusHours(1))
        assertEquals("the four-day chain", 1, reminders())

        accept(activity)
        launch()
        notifications.cancelAll()
        // After the terms are accepted, nine days pass without any reminder.
        later(Duration.ofDays(9))
        assertEquals(0, reminders())
    }

    @Test
    fun theAppAsksForNotificationsAndAStorageScanAsksForFileAccess() {
        val main = launch()
        // On first launch the app starts a for-result request for POST_NOTIFICATIONS only.
        val asked = shadowOf(main).nextStartedActivityForResult.intent
        assertArrayEquals(arrayOf(Manifest.permission.POST_NOTIFICATIONS),
            asked.getStringArrayExtra("android.content.pm.extra.REQUEST_PERMISSIONS_NAMES"))

        accept(main)
        main.click(R.id.settings_button)
        main.click(R.id.enable_storage_switch)
        val request = shadowOf(main).nextStartedActivityForResult.intent
        assertEquals(PermissionManager::class.java.name, request.component?.className)

        // The explanation first, then all-files access for this app.
        val manager = Robolectric.buildActivity(PermissionManager::class.java, request).setup().get()
        idle()
        // The explanation dialog's "turn on" button leads on to the system's all-files access page
        // for this app's package.
        ShadowDialog.getLatestDialog().findViewById<View>(R.id.btn_turn_on).performClick()
        idle()
        val settings = shadowOf(manager).nextStartedActivityForResult.intent
        assertEquals(Settings.ACTION_MANAGE_APP_ALL_FILES_ACCESS_PERMISSION, settings.action)
        assertEquals(Uri.parse("package:" + app.packageName), settings.data)
        // A RESULT_OK from that page makes PermissionManager finish and pass RESULT_OK back to its
        // caller.
        shadowOf(manager).receiveResult(settings, Activity.RESULT_OK, null)
        assertTrue(manager.isFinishing)
        assertEquals(Activity.RESULT_OK, shadowOf(manager).resultCode)
    }

    @Test
    fun thePermissionDialogCancelsOrOpensTheAppSettings() {
        val cancelled = Robolectric.buildActivity(PermissionManager::class.java,
            Intent().putExtra("EXTRAS_KEY_REQUEST_PERMISSIONS", PermissionManager.storagePermissions)
                .putExtra("EXTRAS_KEY_PERMISSION_DESCR", R.string.perm_malware_storage_content)).setup().get()
        idle()
        // Cancelling the dialog finishes PermissionManager with RESULT_CANCELED.
        ShadowDialog.getLatestDialog().findViewById<View>(R.id.btn_cancel).performClick()
        idle()
        assertTrue(cancelled.isFinishing)
        assertEquals(Activity.RESULT_CANCELED, shadowOf(cancelled).resultCode)

        // After a denial that needs no explanation, "turn on" leads to the app's own settings page.
        val host = Robolectric.buildActivity(FragmentActivity::class.java).setup().get()
        PermissionDialog.show(host.supportFragmentManager, R.string.perm_malware_storage_content_descriptive,
            R.string.perm_malware_toast, true, 200)
        idle()
        ShadowDialog.getLatestDialog().findViewById<View>(R.id.btn_turn_on).performClick()
        idle()
        val opened = shadowOf(host).nextStartedActivity
        assertEquals(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, opened.action)
        assertEquals(Uri.parse("package:" + app.packageName), opened.data)
    }

    @Test
    fun theEndOfLifeScreenNamesTheAppAndCloses() {
        val screen = Robolectric.buildActivity(EoL4xActivity::class.java).setup().get()
        val message = screen.findViewById<TextView>(R.id.eol_message).text.toString()
        // Besides the app and company names, the message must contain no '{', which would mean a
        // placeholder was left unfilled.
        assertTrue(message, message.contains(app.getString(R.string.app_name)) &&
            message.contains(app.getString(R.string.company_name)) && !message.contains("{"))
        screen.click(R.id.eol_close_button)
        // The close button finishes the screen.
        assertTrue(screen.isFinishing)
    }
}
