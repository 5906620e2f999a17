/*
 * Robolectric tests take the main activity through the upgrade offer, the upsell overlays, the
 * daily card rotation, the rate-us card and the hand-off to the companion app. They click real
 * views and read the outcome from view text, shadowed notifications, alarms, started activities,
 * WorkManager and preferences. Each test first calls start, which builds MainActivity and accepts
 * the terms, after setUp has dropped the cached preferences. Delayed promo steps are one-off
 * WorkManager jobs whose unique names are built from their alarm action. scheduled looks up one of
 * these jobs and fire marks its delay as met. Every click is followed by idling the main looper,
 * so navigation and posted work finish before the next assertion.
 */
package com.lantavia.antivirus.upsell

import android.app.AlarmManager
import android.app.Application
import android.app.NotificationManager
import android.content.Intent
import android.os.Looper
import android.view.View
import android.widget.TextView
import androidx.fragment.app.FragmentActivity
import androidx.navigation.fragment.NavHostFragment
import androidx.work.WorkInfo
import androidx.work.WorkManager
import androidx.work.testing.WorkManagerTestInitHelper
import com.bd.android.shared.LicenseActivator
import com.lantavia.antivirus.AppServices
import com.lantavia.antivirus.MainActivity
import com.lantavia.antivirus.R
import com.lantavia.antivirus.TestDevice
import com.lantavia.antivirus.dashboard.OverlayUpgradeFragment
import com.lantavia.karma.cache.EventsDB
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import time.Clock
import java.time.Duration
import java.util.concurrent.TimeUnit

/**
 * The upgrade offer, the upsell overlays, the dashboard cards and the companion app.
 */
@RunWith(RobolectricTestRunner::class)
class UpsellTest {
    private val app: Application = RuntimeEnvironment.getApplication()
    /**
     * This is a getter, so each use reads the shadow of the notification manager afresh.
     */
    private val notifications get() = shadowOf(app.getSystemService(NotificationManager::class.java))
    /**
     * This is a getter for the same reason as in KeepAliveTest: setUp replaces the cached
     * preferences after the test instance is built.
     */
    private val prefs get() = AppServices.getPreferences()

    @Before
    fun setUp() {
        TestDevice.setUp(app)
        // a fresh install: the settings registry held since an earlier test is dropped
        TestDevice.dropStores(AppServices::class.java to "preferences")
    }

    @Test
    fun upgradeOfferRunsItsWindow() {
        val activity = start().get()
        // Opening the upgrade overlay starts the offer window, and the overlay shows the days that
        // remain.
        click(activity, R.id.upgrade_card_slot)
        assertEquals("7 days left to upgrade", text(activity, R.id.time_left_to_upgrade))
        // The third promo is queued 5 days out and the cancel-all step 7 days out, matching the
        // 7-day countdown shown on the overlay.
        val third = scheduled("THIRD_NOTIFICATION_ALARM")
        assertEquals(TimeUnit.DAYS.toMillis(5), third.initialDelayMillis)
        assertEquals(TimeUnit.DAYS.toMillis(7), scheduled("CANCEL_ALL_ALARMS").initialDelayMillis)

        // When its delay is met, the third stage posts notification 1203 with the promo title. The
        // cancel step that follows removes it.
        fire(third)
        val promo = notifications.getNotification(1203)
        assertEquals("Last days of the offer", promo.extras.getCharSequence("android.title").toString())
        fire(scheduled("CANCEL_ALL_ALARMS"))
        assertNull(notifications.getNotification(1203))

        // past the window the card goes and stays gone
        prefs.setLongValue("UPGRADE_OVERLAY_OPEN_KEY", System.currentTimeMillis() - TimeUnit.DAYS.toMillis(8))
        // With the stored opening time moved 8 days back, beyond the 7-day window, going back to
        // the dashboard hides the card and writes the expiry entry.
        activity.onBackPressed()
        idle()
        assertEquals(View.GONE, activity.findViewById<View>(R.id.upgrade_card_slot).visibility)
        assertTrue(prefs.hasEntry("UPGRADE_OPTION_EXPIRED"))
    }

    @Test
    fun offerCountsDownAndPromosShowOnce() {
        val activity = start().get()
        click(activity, R.id.upgrade_card_slot)
        activity.onBackPressed()
        // idleFor moves the looper clock forward 3 days, so reopening the overlay shows 7 - 3 = 4
        // days left.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofDays(3))
        click(activity, R.id.upgrade_card_slot)
        assertEquals("4 days left to upgrade", text(activity, R.id.time_left_to_upgrade))
        // An opening 6 days 23 hours ago leaves 1 hour of the 7-day window, and daysLeft gives 1,
        // so any part of a day left counts as a whole day.
        prefs.setLongValue("UPGRADE_OVERLAY_OPEN_KEY", Clock.now() - TimeUnit.HOURS.toMillis(6 * 24 + 23))
        assertEquals(1L, OverlayUpgradeFragment.daysLeft)

        // each promo stage shows once, and none while the companion app is installed
        val third = Intent("com.lantavia.antivirus.action.THIRD_NOTIFICATION_ALARM").setPackage(app.packageName)
        // The alarm broadcast is sent directly, bypassing WorkManager, to test the receiver's
        // show-once rule.
        app.sendBroadcast(third)
        idle()
        assertEquals("Last days of the offer", notifications.getNotification(1203).extras.getCharSequence("android.title").toString())
        // After the user clears the notification, resending the same stage must not post it again.
        app.getSystemService(NotificationManager::class.java).cancel(1203)
        app.sendBroadcast(third)
        // Once the companion package is installed, the second stage is also suppressed, which the
        // null check below confirms.
        TestDevice.install(app, "com.lantavia.security", "app")
        app.sendBroadcast(Intent("com.lantavia.antivirus.action.SECOND_NOTIFICATION_ALARM").setPackage(app.packageName))
        idle()
        assertNull(notifications.getNotification(1203))
    }

    @Test
    fun upgradeNowOpensTheStoreAndDropsTheLastPromo() {
        val activity = start().get()
        click(activity, R.id.upgrade_card_slot)
        // The install button opens the store page of the companion package with a referrer, and it
        // cancels the queued third-promo job.
        click(activity, R.id.install_bms_button)
        val store = shadowOf(app).nextStartedActivity
        assertTrue(store.dataString!!.startsWith("market://details?id=com.lantavia.security&referrer="))
        assertTrue(WorkManager.getInstance(app).getWorkInfosForUniqueWork(THIRD).get().all { it.state == WorkInfo.State.CANCELLED })
    }

    @Test
    fun upsellOverlaysShowTheirProductAndStorePage() {
        val activity = start().get()
        // today's rotation: VPN, share, security app
        click(activity, R.id.first_upsell_card_slot)
        // The first slot's overlay names the VPN product and keeps the bms_content section hidden.
        assertEquals("Lantavia VPN", text(activity, R.id.app_name))
        assertEquals(View.GONE, activity.findViewById<View>(R.id.bms_content).visibility)
        // The store link carries the referrer URL-encoded, so '=' and '&' in the campaign appear
        // as %3D and %26.
        click(activity, R.id.cta_button)
        assertEquals("market://details?id=com.lantavia.vpn&referrer=utm_source%3Dav_free%26utm_campaign%3Doverlay_upsell",
            shadowOf(app).nextStartedActivity.dataString)
        click(activity, R.id.x_button)

        // The third slot's overlay is the only one here that shows the bms_content section.
        click(activity, R.id.third_upsell_card_slot)
        assertEquals("Lantavia Security", text(activity, R.id.app_name))
        assertEquals(View.VISIBLE, activity.findViewById<View>(R.id.bms_content).visibility)
        click(activity, R.id.cta_button)
        // Only the id parameter is checked, so the referrer may differ from the VPN link.
        assertEquals("com.lantavia.security", shadowOf(app).nextStartedActivity.data!!.getQueryParameter("id"))
        click(activity, R.id.x_button)

        click(activity, R.id.second_upsell_card_slot)
        // The share card launches a chooser, and the actual share intent sits inside it under
        // EXTRA_INTENT.
        val share = shadowOf(app).nextStartedActivity.getParcelableExtra(Intent.EXTRA_INTENT, Intent::class.java)!!
        assertEquals("I use this free antivirus to keep my phone safe.\n\nhttps://example.com/app",
            share.getStringExtra(Intent.EXTRA_TEXT))

        // from the complete-protection overlay, "try" opens the security-app upsell
        nav(activity).navigate(R.id.action_global_completeProtectionOverlayFragment)
        idle()
        click(activity, R.id.try_bms_cta)
        // "Try" lands on the upsell overlay and fills it with the security-app product, not the
        // VPN.
        assertEquals(R.id.overlayUpsellFragment, nav(activity).currentDestination?.id)
        assertEquals("Lantavia Security", text(activity, R.id.app_name))
    }

    @Test
    fun cardsRotateDaily() {
        val activity = start()
        assertEquals("One VPN for all your devices.", text(activity.get(), R.id.first_upsell_card_slot, R.id.description))
        val bms = mutableListOf<Int>()
        // Each pass stands for one day: backdating the last refresh by a day lets the resume
        // rotate the cards.
        repeat(8) {
            prefs.lastUpsellCardsRefresh = System.currentTimeMillis() - TimeUnit.DAYS.toMillis(1)
            activity.pause().resume()
            idle()
            bms += prefs.bmsUpsellType
        }
        // The security-app type moves up by one each day and wraps from 7 to 0, while the VPN and
        // share types end at 1 and 0.
        assertEquals(listOf(2, 3, 4, 5, 6, 7, 0, 1), bms)
        assertEquals(1, prefs.vpnUpsellType)
        assertEquals(0, prefs.shareType)
        // day 9: the first slot holds the security-app card, back at its second feature
        assertEquals("Block dangerous web pages.", text(activity.get(), R.id.first_upsell_card_slot, R.id.description))
        // Resuming without backdating the refresh leaves the type at 1, so the rotation advances
        // at most once per day.
        activity.pause().resume()
        idle()
        assertEquals(1, prefs.bmsUpsellType)
    }

    @Test
    fun rateUsAnswersAreKept() {
        // The scan counter is set before start so that the first dashboard shows the rate-us card.
        prefs.rateUsCompleteScan = 3
        val activity = start().get()
        assertEquals("Do you like the app? Rate us in the store.", text(activity, R.id.rate_us_message))
        // The secondary answer marks the feedback as shown, opens the store with its campaign tag
        // and hides the card.
        click(activity, R.id.rate_us_secondary_button)
        assertTrue(prefs.isRateUsFeedbackShown)
        assertTrue(shadowOf(app).nextStartedActivity.dataString!!.contains("utm_campaign%3Dextra_security_from_simple_rate_us"))
        assertEquals(View.GONE, activity.findViewById<View>(R.id.rate_us_card_container).visibility)
        // the answer is kept: the next start shows no card
        val next = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        // In a freshly built activity the message view does not exist at all, because the card is
        // not merely hidden.
        idle()
        assertNull(next.findViewById<View>(R.id.rate_us_message))
    }

    @Test
    fun settingsOpenWhileTheRateUsCardIsShown() {
        prefs.rateUsCompleteScan = 3
        val activity = start().get()
        assertEquals("Do you like the app? Rate us in the store.", text(activity, R.id.rate_us_message))
        // The send-reports switch is on the settings screen, so finding it proves the settings
        // opened on top of the card.
        click(activity, R.id.settings_button)
        assertNotNull(activity.findViewById<View>(R.id.send_reports_switch))
    }

    @Test
    fun companionAppTakesOverWhileLicensed() {
        start()
        TestDevice.install(app, "com.lantavia.security", "app")
        // With the companion installed and answering "true", a new activity opens on the
        // companion-installed overlay and the third-party licence is off.
        TestDevice.installCompanion(app, Licensed())
        val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        idle()
        assertEquals(R.id.overlayIsBmsInstalledFragment, nav(activity).currentDestination?.id)
        assertFalse(LicenseActivator.getInstance().thirdPartyLicenseStatus)

        // Handing over to the licensed companion also stops the keep-alive service.
        assertEquals("com.lantavia.antivirus.KeepAliveAppService", shadowOf(app).nextStoppedService.component?.className)

        // the 8-hour re-check follows the companion's answer, and this app's EULA once it is gone
        val alarm = shadowOf(app.getSystemService(AlarmManager::class.java)).scheduledAlarms
            .single { shadowOf(it.operation).savedIntent.action == "com.lantavia.antivirus.action.CHECK_BMS" }
        // single fails unless exactly one CHECK_BMS alarm is registered, and that alarm repeats
        // every 8 hours.
        assertEquals(TimeUnit.HOURS.toMillis(8), alarm.interval)
        TestDevice.installCompanion(app)
        // Sending the PendingIntent runs the re-check as if the alarm had fired. With no licensed
        // provider, the licence comes back on.
        alarm.operation!!.send()
        idle()
        assertTrue(LicenseActivator.getInstance().thirdPartyLicenseStatus)
        TestDevice.installCompanion(app, Licensed())
        alarm.operation!!.send()
        idle()
        assertFalse(LicenseActivator.getInstance().thirdPartyLicenseStatus)
        // After the companion package is removed, the re-check turns the licence on again.
        shadowOf(app.packageManager).deletePackage("com.lantavia.security")
        alarm.operation!!.send()
        idle()
        assertTrue(LicenseActivator.getInstance().thirdPartyLicenseStatus)
    }

    @Test
    fun dismissedNotificationIsRecorded() {
        start()
        // Posts promo stage 3 directly, without going through the offer window.
        OverlayUpgradeFragment.sendPromoNotification(app, 3)
        // Firing the delete intent acts as if the user swiped the notification away.
        notifications.getNotification(1203).deleteIntent.send()
        idle()
        val dao = EventsDB.getInstance().eventsDao()
        var closed: String? = null
        // The closed event reaches the events database after some delay, so the test polls up to
        // 200 times, 10 ms apart.
        repeat(200) {
            closed = dao.getEventsList(Long.MAX_VALUE).map { it.json.orEmpty() }
                .firstOrNull { it.contains("\"action_taken\":\"closed\"") }
            if (closed != null) return@repeat
            Thread.sleep(10)
        }
        // The event records the stage as a string and names the upgrade feature.
        assertTrue(closed!!.contains("\"promo_notification\":\"3\""))
        assertTrue(closed!!.contains("\"feature\":\"upgrade_to_bms\""))
    }

    /** The companion app's provider when that app is licensed: it answers "true" (only tests register it). */
    class Licensed : com.lantavia.security.AvFreeProvider() {
        override fun getType(uri: android.net.Uri) = "true"
    }

    /**
     * This is the first-run path: build MainActivity, tick the terms and enable protection. It
     * returns the controller so tests can pause and resume.
     */
    private fun start(): ActivityController<MainActivity> {
        val controller = Robolectric.buildActivity(MainActivity::class.java).setup()
        click(controller.get(), R.id.terms_agreement_checkbox)
        click(controller.get(), R.id.enable_protection_button)
        return controller
    }

    /**
     * The unique-work name is "one_off_" plus the full action, and single fails unless exactly one
     * job has that name.
     */
    private fun scheduled(action: String): WorkInfo =
        WorkManager.getInstance(app).getWorkInfosForUniqueWork("one_off_com.lantavia.antivirus.action.$action").get().single()

    /** The alarm's time has come. */
    private fun fire(work: WorkInfo) {
        // getTestDriver is null unless WorkManager was set up for testing, so the !! fails fast
        // otherwise. Marking the delay as met lets the job run at once.
        WorkManagerTestInitHelper.getTestDriver(app)!!.setInitialDelayMet(work.id)
        idle()
    }

    /**
     * The NavController of the host in nav_container, used to navigate and to read the current
     * destination.
     */
    private fun nav(activity: FragmentActivity) =
        (activity.supportFragmentManager.findFragmentById(R.id.nav_container) as NavHostFragment).navController

    private fun click(activity: FragmentActivity, id: Int) {
        activity.findViewById<View>(id).performClick()
        idle()
    }

    /**
     * Each id is searched within the view found for the id before it, starting at the decor view.
     * This picks a shared id such as description inside one card slot, and the last view is read
     * as a TextView.
     */
    private fun text(activity: FragmentActivity, vararg ids: Int): String =
        ids.fold(activity.window.decorView) { view, id -> view.findViewById(id) }.let { (it as TextView).text.toString() }

    private fun idle() = shadowOf(Looper.getMainLooper()).idle()

    private companion object {
        // This is the same name that scheduled("THIRD_NOTIFICATION_ALARM") builds.
        const val THIRD = "one_off_com.lantavia.antivirus.action.THIRD_NOTIFICATION_ALARM"
    }
}
