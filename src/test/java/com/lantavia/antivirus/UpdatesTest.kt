/*
 * Drives MainActivity, the app's update broadcasts and its scheduled work against a fake Play
 * update service, then checks what the user sees and what gets scheduled or posted. setUp resets
 * the fake, both check timestamps and the shared update state, so every test starts with both time
 * gates open. Screens are opened only through launch(), so closeScreens can tear each one down.
 * idle() advances the main looper, where the banner, the notifications and the work scheduling
 * take effect. Scheduled work is found by unique name, the "one_off_" or "periodic_" prefix plus
 * its action, and is then run by runTask; checkUpdate sends the check broadcast. The referrer test
 * swaps in ReferrerApp, so the referrer is in place before the application starts.
 */
package com.lantavia.antivirus

import android.app.Activity
import android.app.Application
import app.startup.InAppUpdate
import android.app.NotificationManager
import android.content.Intent
import android.os.Looper
import android.view.View
import android.widget.ProgressBar
import android.widget.TextView
import androidx.work.WorkInfo
import androidx.work.WorkManager
import com.lantavia.karma.cache.EventsDB
import cloudstub.CloudServer
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.After
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.annotation.Config
import time.Clock
import java.time.Duration
import java.util.concurrent.TimeUnit

/**
 * The in-app update banner, the background update check with its notification, and the install
 * referrer. Play's update service is the library's FakeAppUpdateManager (see
 * ShadowAppUpdateManagerFactory); the install referrer service is answered through Robolectric.
 */
@RunWith(RobolectricTestRunner::class)
@Config(shadows = [ShadowAppUpdateManagerFactory::class])
class UpdatesTest {
    private val app: Application = RuntimeEnvironment.getApplication()
    /**
     * Read through a getter on each use, so it returns whatever instance the factory holds after
     * reset() in setUp, not one captured when the test object was built.
     */
    private val fake get() = ShadowAppUpdateManagerFactory.fake()
    private val prefs get() = AppServices.getPreferences()
    private val manager get() = app.getSystemService(NotificationManager::class.java)
    private val notifications get() = shadowOf(manager)
    /**
     * The action of the one-off background update check; enqueued() and runTask() look it up under
     * the "one_off_" prefix, as a unique work name.
     */
    private val backgroundCheck = "com.lantavia.antivirus.action.CHECK_BACKGROUND_UPDATE_AVAILABLE"

    @Before
    fun setUp() {
        TestDevice.setUp(app)
        // The fake is reset before any screen is launched, so no launch can see the previous
        // test's update, dialog or download.
        ShadowAppUpdateManagerFactory.reset()
        prefs.setLastInAppUpdateCheck(0)
        prefs.setLastNotificationUpdate(0)
        // Clears the process-wide update state a previous test may have left behind.
        AppServices.getInAppUpdateState().updateState(0)
    }

    /**
     * Every controller launch() creates is kept here, so closeScreens destroys each one, including
     * controllers a test has paused and resumed.
     */
    private val screens = mutableListOf<ActivityController<MainActivity>>()

    /** Screens left open would go on following the update state (a process-wide object). */
    @After
    fun closeScreens() = screens.forEach { it.pause().stop().destroy() }

    /**
     * setup() runs create, start and resume. The controller is then registered and the looper
     * idled once, so work posted during startup (such as the update check) runs before the test
     * asserts anything.
     */
    private fun launch() = Robolectric.buildActivity(MainActivity::class.java).setup().also { screens += it; idle() }

    /**
     * With Duration.ZERO only tasks already due run; a longer duration moves the looper clock
     * forward, which the 10-second waits rely on for the banner's auto-dismiss.
     */
    private fun idle(duration: Duration = Duration.ZERO) = shadowOf(Looper.getMainLooper()).idleFor(duration)

    /**
     * get() blocks on the work query. The result is true when any work under the unique name is
     * ENQUEUED, and false when there is none or all of it is running, finished or cancelled.
     */
    private fun enqueued(action: String) = WorkManager.getInstance(app).getWorkInfosForUniqueWork("one_off_$action").get()
        .any { it.state == WorkInfo.State.ENQUEUED }

    /** The system runs the scheduled task now, as it would once its time has come. */
    private fun runTask(name: String) {
        // All work infos under that unique name are handed to TestDevice.release; the idle that
        // follows lets results the task posts to the main looper take effect.
        TestDevice.release(app, WorkManager.getInstance(app).getWorkInfosForUniqueWork(name).get())
        idle()
    }

    private fun checkUpdate() {
        // Addressed to this app's package so the broadcast goes to the app's own receiver rather
        // than out as an implicit broadcast.
        app.sendBroadcast(Intent("com.lantavia.antivirus.action.CHECK_UPDATE").setPackage(app.packageName))
        idle()
    }

    @Test
    fun bannerFollowsTheDownloadAndDismissesItself() {
        fake.setUpdateAvailable(2)
        // Three days stale: the next test shows that two days is not enough to open the update
        // flow.
        fake.setClientVersionStalenessDays(3)
        val activity = launch().get()
        assertTrue(fake.isConfirmationDialogVisible)
        val card = activity.findViewById<View>(R.id.update_download_info_card)
        val text = activity.findViewById<TextView>(R.id.update_download_info_text)
        val progress = activity.findViewById<ProgressBar>(R.id.update_download_progress_bar)
        val restart = activity.findViewById<View>(R.id.restart_app_button)

        fake.userAcceptsUpdate()
        fake.downloadStarts()
        fake.setTotalBytesToDownload(200)
        // 80 of 200 bytes is 40 percent, the progress value asserted below.
        fake.setBytesDownloaded(80)
        idle()
        assertEquals(View.VISIBLE, card.visibility)
        assertEquals("Downloading update", text.text.toString())
        assertEquals(View.VISIBLE to 40, progress.visibility to progress.progress)
        assertEquals(View.GONE, restart.visibility)

        fake.downloadCompletes()
        idle()
        assertEquals("Update downloaded", text.text.toString())
        assertEquals(View.GONE to View.VISIBLE, progress.visibility to restart.visibility)

        // Ten seconds pass with no tap, so the auto-dismiss runs: the card hides and the one-off
        // background check is enqueued.
        idle(Duration.ofSeconds(10))
        assertEquals(View.GONE to View.GONE, card.visibility to restart.visibility)
        assertTrue(enqueued(backgroundCheck))
    }

    @Test
    fun restartCompletesTheDownloadedUpdate() {
        fake.setUpdateAvailable(2)
        fake.setClientVersionStalenessDays(3)
        val activity = launch().get()
        fake.userAcceptsUpdate()
        fake.downloadStarts()
        fake.downloadCompletes()
        idle()

        activity.findViewById<View>(R.id.restart_app_button).performClick()
        // The 10-second wait gives a pending auto-dismiss time to fire; none fires, because the
        // tap dropped it.
        idle(Duration.ofSeconds(10))
        assertTrue(fake.isInstallSplashScreenVisible)
        // The tap dropped the auto-dismiss, so no background check is scheduled.
        assertFalse(enqueued(backgroundCheck))
    }

    @Test
    fun updateFlowWaitsForAStaleEnoughVersionAndOncePerDay() {
        fake.setUpdateAvailable(2)
        fake.setClientVersionStalenessDays(2)
        val controller = launch()
        // A version two days stale gets no dialog at launch.
        assertFalse(fake.isConfirmationDialogVisible)

        // The check time was recorded even though nothing was offered: the next check waits a day.
        fake.setClientVersionStalenessDays(3)
        prefs.setLastInAppUpdateCheck(Clock.now() - TimeUnit.HOURS.toMillis(23))
        // Pausing and resuming makes the screen check again; at 23 hours since the last check
        // nothing is offered, even though the version is now stale enough.
        controller.pause().resume()
        idle()
        assertFalse(fake.isConfirmationDialogVisible)

        prefs.setLastInAppUpdateCheck(Clock.now() - TimeUnit.HOURS.toMillis(24))
        // At exactly 24 hours the check runs again and the flow opens.
        controller.pause().resume()
        idle()
        assertTrue(fake.isConfirmationDialogVisible)
    }

    @Test
    fun theUpdateFlowsAnswerIsTracked() {
        fake.setUpdateAvailable(2)
        fake.setClientVersionStalenessDays(3)
        val activity = launch().get()
        // Accepting the terms and enabling protection takes the screen past the first-run step, as
        // DashboardTest's setUp does.
        activity.findViewById<View>(R.id.terms_agreement_checkbox).performClick()
        activity.findViewById<View>(R.id.enable_protection_button).performClick()
        // Play's screen answers the request the flow was started with.
        val (screen, requestCode) = ShadowAppUpdateManagerFactory.flow!!
        // Delivers RESULT_CANCELED for that request code straight to the activity, as if the user
        // closed Play's screen.
        shadowOf(screen).internalCallDispatchActivityResult(null, requestCode, Activity.RESULT_CANCELED, null)
        TestDevice.waitUntil("dismissal tracked") {
            // The event store is polled until one event's JSON names both in_app_update and
            // dismissed; a null JSON counts as no match.
            EventsDB.getInstance().eventsDao().getEventsList(Long.MAX_VALUE).any { "in_app_update" in it.json.orEmpty() && "dismissed" in it.json.orEmpty() }
        }
    }

    @Test
    fun backgroundUpdateCheckInstallsOnlyWhileTheAppIsAway() {
        fake.setUpdateAvailable(2)
        fake.setClientVersionStalenessDays(3)
        launch()
        fake.userAcceptsUpdate()
        fake.downloadStarts()
        fake.downloadCompletes()
        // The download completes and the 10-second wait enqueues the background check, as in the
        // banner test.
        idle(Duration.ofSeconds(10))

        // In use (as the process lifecycle observer records it): the check is put off by a minute.
        prefs.setAppInBackground(false)
        // The app is in use, so the released task installs nothing and leaves a new one-off check
        // enqueued under the same name.
        runTask("one_off_$backgroundCheck")
        assertFalse(fake.isInstallSplashScreenVisible)
        assertTrue(enqueued(backgroundCheck))

        prefs.setAppInBackground(true)
        // Marked as away, the task under the same name runs again and completes the install.
        runTask("one_off_$backgroundCheck")
        assertTrue(fake.isInstallSplashScreenVisible)
    }

    @Test
    fun backgroundCheckPostsTheUpdateNotification() {
        fake.setUpdateAvailable(2)
        // With the terms accepted and the application refreshed, the periodic update check exists
        // under its unique name for runTask to release.
        prefs.setEulaAccepted(true)
        BDApplication.refresh()
        runTask("periodic_com.lantavia.antivirus.action.CHECK_UPDATE")

        // getNotification returns the notification posted with id 1001, or null if there is none.
        val notification = notifications.getNotification(1001)
        assertEquals("A new version is available.", notification.extras.getCharSequence("android.text").toString())
        // Sending the content intent starts an activity whose data is the store listing for this
        // package.
        notification.contentIntent.send()
        idle()
        assertEquals("market://details?id=${app.packageName}", shadowOf(app).nextStartedActivity.dataString)
    }

    @Test
    fun updateNotificationAtMostOnceInFiveDays() {
        fake.setUpdateAvailable(2)
        // Four days since the last notice: the check posts nothing.
        prefs.setLastNotificationUpdate(Clock.now() - TimeUnit.DAYS.toMillis(4))
        checkUpdate()
        assertNull(notifications.getNotification(1001))

        // Five days: the notice is posted, so the gate opens at five days.
        prefs.setLastNotificationUpdate(Clock.now() - TimeUnit.DAYS.toMillis(5))
        checkUpdate()
        assertTrue(notifications.getNotification(1001) != null)
        // Cleared so that the last assertion sees only a newly posted notice.
        manager.cancelAll()

        // With no update the wait is dropped, so the next update is told at once.
        fake.setUpdateNotAvailable()
        // A check that finds no update drops the wait, even though a notice was just sent; the
        // version-3 update is then notified at once.
        checkUpdate()
        fake.setUpdateAvailable(3)
        checkUpdate()
        assertTrue(notifications.getNotification(1001) != null)
    }

    /** The store holds this install's referrer before the app starts; asked counts the app's asks. */
    class ReferrerApp : TestBDApplication() {
        override fun onCreate() {
            // Registers the referrer string with click time 100 and install start time 200 before
            // super.onCreate; the lambda counts each time the app asks for it.
            TestDevice.setInstallReferrer(this, "utm_source=store&utm_medium=banner&utm_campaign=spring", 100, 200) { asked++ }
            super.onCreate()
        }

        companion object {
            /**
             * Never reset; only one test uses ReferrerApp, so its counts start from zero.
             */
            var asked = 0
        }
    }

    @Test
    @Config(application = ReferrerApp::class)
    fun installReferrerIsReadAtStartAndRecordedOnce() {
        // The cloud stub is started before launch and stopped in finally, so a failing assertion
        // does not leave it running.
        CloudServer.start()
        try {
            val activity = launch().get()
            assertEquals(1, ReferrerApp.asked)
            activity.findViewById<View>(R.id.terms_agreement_checkbox).performClick()
            activity.findViewById<View>(R.id.enable_protection_button).performClick()
            idle()
            BDApplication.refresh()
            idle()

            // Still 1 after onboarding and a refresh: the referrer is read once per start.
            assertEquals(1, ReferrerApp.asked)
            // Waits until both events arrive; single() below then fails if either one was sent
            // twice.
            TestDevice.waitUntil { CloudServer.events.count { it.optString("event_name") in setOf("m_sensor_installed", "m_product_configured") } == 2 }
            val installed = CloudServer.events.single { it.optString("event_name") == "m_sensor_installed" }
            assertEquals("100" to "200", installed.optString("referrer_click_time") to installed.optString("start_install_time"))
            val configured = CloudServer.events.single { it.optString("event_name") == "m_product_configured" }
            // The utm parameters of the referrer string come back one by one as fields of the
            // configured event.
            assertEquals(listOf("store", "banner", "spring"), listOf("utm_source", "utm_medium", "utm_campaign").map(configured::optString))
        } finally {
            CloudServer.stop()
        }
    }
}
