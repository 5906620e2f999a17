/*
 * Robolectric tests run the keep-alive foreground service, the background flag driven by the
 * process lifecycle and the daily keep-alive broadcast through the app's own components. They
 * check the results through Robolectric shadows, the WorkManager queue, the preferences and a
 * listener on the event dispatcher. setUp drops the cached preferences, so counters such as the
 * restart attempts start from scratch in each test. The helpers idle the main looper so posted
 * work runs before each assertion, and started polls for a service start that may come only after
 * the looper is idle.
 */
package com.lantavia.antivirus.upsell

import analytics.EventDispatcher
import analytics.EventPayload
import android.app.Application
import android.app.ForegroundServiceStartNotAllowedException
import android.app.Notification
import android.app.NotificationManager
import android.app.Service
import android.content.Intent
import android.os.Looper
import android.view.View
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleRegistry
import androidx.lifecycle.ProcessLifecycleOwner
import androidx.work.WorkManager
import com.bd.android.shared.scheduler.BDTaskScheduler
import com.lantavia.antivirus.AppServices
import com.lantavia.antivirus.KeepAliveAppService
import com.lantavia.antivirus.MainActivity
import com.lantavia.antivirus.R
import com.lantavia.antivirus.TestDevice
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
import org.robolectric.annotation.Config
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.shadows.ShadowService
import w8.KeepAliveStore
import java.util.concurrent.TimeUnit

/**
 * The keep-alive service, the app's foreground flag and the daily keep-alive report.
 */
@RunWith(RobolectricTestRunner::class)
class KeepAliveTest {
    private val app: Application = RuntimeEnvironment.getApplication()
    private val prefs get() = AppServices.getPreferences()

    @Before
    fun setUp() {
        TestDevice.setUp(app)
        // a fresh install: the settings registry held since an earlier test is dropped
        TestDevice.dropStores(AppServices::class.java to "preferences")
    }

    @Test
    fun workerKeepsTheServiceInTheForeground() {
        TestDevice.install(app, "com.lantavia.security", "app")
        val activity = Robolectric.buildActivity(MainActivity::class.java).setup()
        // Ticking the terms box and then pressing enable is the same first-run path a user takes.
        activity.get().findViewById<View>(R.id.terms_agreement_checkbox).performClick()
        activity.get().findViewById<View>(R.id.enable_protection_button).performClick()
        idle()
        // the worker (expedited, run at once) starts the service; the system brings it up
        val start = started()
        assertEquals(KeepAliveAppService::class.java.name, start.component?.className)
        // The service is built from the captured start intent and given one start command (flags
        // 0, startId 1), so its onStartCommand runs as it would after a real start.
        val service = Robolectric.buildService(KeepAliveAppService::class.java, start).create().startCommand(0, 1).get()
        assertEquals(9999, shadowOf(service).lastForegroundNotificationId)
        assertTrue(shadowOf(app.getSystemService(NotificationManager::class.java)).allNotifications.isNotEmpty())

        // once the companion says it is licensed, the service is stopped
        TestDevice.installCompanion(app, UpsellTest.Licensed())
        // Pausing and resuming makes the activity run its resume-time checks again, and those
        // checks now see the licensed companion provider.
        activity.pause().resume()
        idle()
        // nextStoppedService returns the stop request that the shadow application recorded, so
        // this checks that the app asked to stop this exact service.
        assertEquals(KeepAliveAppService::class.java.name, shadowOf(app).nextStoppedService.component?.className)
    }

    @Test
    @Config(shadows = [RefusingService::class])
    fun refusedStartIsCountedAndRetried() {
        // Under RefusingService every startForeground call throws. Creating the service is
        // expected to make it stop itself, record one refusal, request a new start and queue the
        // starting worker under its tag.
        val refused = Robolectric.buildService(KeepAliveAppService::class.java).create().get()
        assertTrue(shadowOf(refused).isStoppedBySelf)
        assertEquals(1, prefs.keepAliveRestartAttempts)
        assertEquals(KeepAliveAppService::class.java.name, started().component?.className)
        assertTrue(WorkManager.getInstance(app).getWorkInfosByTag("keep_alive_starting_worker_tag").get().isNotEmpty())

        // A second refusal in the same day raises the stored count to 2.
        Robolectric.buildService(KeepAliveAppService::class.java).create()
        assertEquals(2, prefs.keepAliveRestartAttempts)
        // the count starts again a day after the last refusal
        app.getSharedPreferences("antivirus_free_prefs", 0).edit()
            .putLong("PREF_KEEP_ALIVE_LAST_RESTART_TIMESTAMP", System.currentTimeMillis() - TimeUnit.HOURS.toMillis(25)).commit()
        // The timestamp is written straight to the preferences file 25 hours in the past, beyond
        // the one-day limit. The next refusal therefore resets the count to 1 instead of raising
        // it to 3.
        Robolectric.buildService(KeepAliveAppService::class.java).create()
        assertEquals(1, prefs.keepAliveRestartAttempts)
    }

    @Test
    fun foregroundFlagFollowsTheProcessLifecycle() {
        // The cast lets the test push lifecycle events by hand. ON_START comes first so that the
        // following ON_STOP moves the registry down from STARTED.
        val lifecycle = ProcessLifecycleOwner.get().lifecycle as LifecycleRegistry
        lifecycle.handleLifecycleEvent(Lifecycle.Event.ON_START)
        lifecycle.handleLifecycleEvent(Lifecycle.Event.ON_STOP)
        assertTrue(prefs.isAppInBackground)
        lifecycle.handleLifecycleEvent(Lifecycle.Event.ON_START)
        assertFalse(prefs.isAppInBackground)
    }

    @Test
    fun dailyReportGoesThroughTheEventLayer() {
        // the start schedules the daily alarm (BDApplication -> EventManager.init)
        assertTrue(BDTaskScheduler.getInstance(app).optStringData("periodic_$DAILY")!!.contains("\"periodic\":true"))
        // A last-report time of 0 makes the first alarm below count as due.
        KeepAliveStore.lastKeepAliveTime = 0
        // setPackage limits delivery to the app's own receivers, the same target the scheduled
        // alarm has.
        val alarm = Intent(DAILY).setPackage(app.packageName)
        // reports keeps growing across the whole run, so counts are taken relative to its size at
        // this point.
        val before = reports.size
        app.sendBroadcast(alarm)
        idle()
        assertEquals(before + 1, reports.size)
        assertTrue(reports.last().data.containsKey("sensor_name"))
        // When the same alarm arrives straight after the first one, it adds no report.
        app.sendBroadcast(alarm)
        idle()
        assertEquals(before + 1, reports.size)
        // a day later the next one goes
        KeepAliveStore.lastKeepAliveTime = System.currentTimeMillis() - TimeUnit.HOURS.toMillis(21)
        // A last time set 21 hours back is already enough for the next report to go out.
        app.sendBroadcast(alarm)
        idle()
        assertEquals(before + 2, reports.size)
    }

    /** The system refuses to bring the service to the foreground (Android 12+, started from the background). */
    @Implements(Service::class)
    class RefusingService : ShadowService() {
        @Implementation
        override fun startForeground(id: Int, notification: Notification, type: Int) {
            throw ForegroundServiceStartNotAllowedException("started from the background")
        }
    }

    /**
     * Makes up to 200 tries, idling the main looper and then sleeping 10 ms each time, so it waits
     * about two seconds plus idle time before it fails.
     */
    private fun started(): Intent {
        repeat(200) {
            idle()
            // repeat and let are inline, so this return leaves started itself with the first
            // recorded start.
            shadowOf(app).nextStartedService?.let { return it }
            Thread.sleep(10)
        }
        error("no service started")
    }

    private fun idle() = shadowOf(Looper.getMainLooper()).idle()

    /**
     * The listener is registered the first time the companion object is used, and the list is
     * never cleared between tests.
     */
    private companion object {
        // Also makes up the scheduler key "periodic_$DAILY" that the daily test reads.
        const val DAILY = "com.lantavia.karma.intent.action.DAILY_KEEP_ALIVE_ALARM"

        /** The keep-alive reports dispatched to the event layer. */
        val reports = mutableListOf<EventPayload>().also { list ->
            EventDispatcher.register { if (it.name == "bd_product_keep_alive") list += it }
        }
    }
}
