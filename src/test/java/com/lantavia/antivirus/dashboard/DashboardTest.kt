/*
 * Runs MainActivity through the terms screen in setUp so every test starts on the dashboard, then
 * taps the scan button and follows the ScanViewModel's state, the texts on screen, the scan work
 * and the notifications. The state is an int: the tests pair 2 with the progress section, and the
 * outcomes with what is shown: 4 with "Your device is safe", 8 with found threats, 16 with no
 * internet and 32 with a stopped scan. The scan runs as background work tagged
 * scan_background_worker_tag, so awaitState polls the model while advancing the main looper, and
 * finishScans ends any work left over. Process-wide stores are dropped first so counters and
 * preferences start fresh.
 */
package com.lantavia.antivirus.dashboard

import android.app.Activity
import android.app.Application
import android.app.Dialog
import android.app.NotificationManager
import android.net.ConnectivityManager
import android.os.Looper.getMainLooper
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.fragment.app.FragmentActivity
import androidx.lifecycle.ViewModelProvider
import androidx.navigation.fragment.NavHostFragment
import androidx.work.WorkInfo
import androidx.work.WorkManager
import app.core.ServiceLocator
import app.dashboard.DashboardRepositoryProvider
import app.scan.db.MalwareListDb
import app.security.ScanComponents
import com.lantavia.antivirus.AppServices
import com.lantavia.antivirus.MainActivity
import com.lantavia.antivirus.R
import com.lantavia.antivirus.TestDevice
import com.lantavia.antivirus.permissions.PermissionManager
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.After
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowNetworkCapabilities
import java.time.Duration

/**
 * The dashboard as the user reaches it: MainActivity started, the terms accepted, then the scan
 * button, the stop-scan dialog and what the screen shows while and after the real scan runs.
 */
@RunWith(RobolectricTestRunner::class)
class DashboardTest {
    private val app: Application = RuntimeEnvironment.getApplication()
    private lateinit var activity: FragmentActivity

    private val host get() = activity.supportFragmentManager.findFragmentById(R.id.nav_container) as NavHostFragment
    /**
     * Scoped to the nav host's current primary fragment, so this returns the dashboard's own model
     * only while the dashboard is that fragment.
     */
    private val model get() = ViewModelProvider(host.childFragmentManager.primaryNavigationFragment!!)[ScanViewModel::class.java]

    @Before
    fun setUp() {
        TestDevice.setUp(app)
        // Dropped before the activity is built, so the activity creates fresh preferences,
        // database helper, settings, storage and malware list.
        TestDevice.dropStores(AppServices::class.java to "preferences", ServiceLocator::class.java to "preferences",
            ServiceLocator::class.java to "dbHelper", ServiceLocator::class.java to "settings",
            ServiceLocator::class.java to "storage", MalwareListDb::class.java to "instance")
        activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        shadowOf(getMainLooper()).idle()
        tap(R.id.terms_agreement_checkbox)
        tap(R.id.enable_protection_button)
    }

    /**
     * A scan a test leaves running ends before the next test starts.
     */
    @After
    fun finishScans() = TestDevice.finishWork(app)

    /**
     * Idling after the click lets navigation and other posted work finish before the test looks.
     */
    private fun tap(id: Int) {
        activity.findViewById<View>(id).performClick()
        shadowOf(getMainLooper()).idle()
    }

    /**
     * Walks the view tree depth first, skipping hidden views and all they contain, and collects
     * the non-blank text of each TextView; buttons are TextViews, so their labels such as "Rescan"
     * count.
     */
    private fun texts(view: View = activity.window.decorView): List<String> = when {
        !view.isShown -> emptyList()
        view is TextView -> listOf(view.text.toString()).filter { it.isNotBlank() }
        view is ViewGroup -> (0 until view.childCount).flatMap { texts(view.getChildAt(it)) }
        else -> emptyList()
    }

    private fun shown(id: Int) = activity.findViewById<View>(id).isShown

    /**
     * Lets time pass on the device until the dashboard shows one of the states.
     */
    private fun awaitState(vararg states: Int): Int {
        // Up to 300 rounds, each moving the looper 100 ms (30 s of looper time in all), returning
        // the first state in the set. The real 5 ms sleep gives threads outside the looper time to
        // make progress.
        repeat(300) {
            shadowOf(getMainLooper()).idleFor(Duration.ofMillis(100))
            if (model.getScanState() in states) return model.getScanState()
            Thread.sleep(5)
        }
        error("dashboard stayed in state ${model.getScanState()}")
    }

    /**
     * The four end states: 4, 8, 16 and 32.
     */
    private val outcomes = intArrayOf(4, 8, 16, 32)

    @Test
    fun scanFromTheButtonShowsProgressThenTheThreatAndLeadsToTheThreatsList() {
        TestDevice.install(app, "com.example.bad", TestDevice.EICAR)
        tap(R.id.scan_button)

        // Accepts state 2 or any outcome so the wait ends either way; the assertions that follow
        // expect the scan still running.
        awaitState(2, *outcomes)
        assertTrue(shown(R.id.scan_progress_section))
        assertTrue(activity.findViewById<TextView>(R.id.bottom_text).text.endsWith("items scanned"))

        // 8 is the threats-found outcome for the app installed with the EICAR content.
        assertEquals(8, awaitState(*outcomes))
        assertFalse(shown(R.id.scan_progress_section))
        assertTrue(texts().containsAll(listOf("Threats were found on your device", "See 1 threats", "Rescan")))
        // The expected number is read from the scan totals repository, so the screen is compared
        // with whatever the counter holds.
        val totalScans = ScanComponents.getScanTotalsRepository(app).count.value
        assertEquals(totalScans.toString(), activity.findViewById<TextView>(R.id.total_scans_number).text)

        tap(R.id.secondary_button)
        assertEquals(R.id.threatsFragment, host.navController.currentDestination?.id)
        // Back from the threats list returns to the dashboard, which still shows the result.
        activity.onBackPressedDispatcher.onBackPressed()
        shadowOf(getMainLooper()).idle()
        assertTrue(texts().contains("See 1 threats"))
    }

    /**
     * Starts a scan long enough to be stopped, and stops it from the dialog once it shows progress.
     */
    private fun scanAndStop(): Dialog {
        // Enough files that the scan is still running when the user stops it.
        repeat(6000) { TestDevice.putFile("Documents/file$it.apk", "file $it") }
        tap(R.id.scan_button)
        // Idles up to 5000 times, sleeping 1 ms each, until the state is 2; once it is, the
        // remaining rounds do nothing.
        repeat(5000) { if (model.getScanState() != 2) { shadowOf(getMainLooper()).idle(); Thread.sleep(1) } }

        // A second tap while the scan runs opens the stop dialog instead of starting another scan.
        activity.findViewById<View>(R.id.scan_button).performClick()
        val dialog = ShadowDialog.getLatestDialog()
        assertTrue(texts(dialog.window!!.decorView).contains("Stop the scan?"))
        dialog.findViewById<View>(R.id.stop_scan_positive_button).performClick()
        return dialog
    }

    @Test
    fun stopScanEndsTheRunningScanAsStopped() {
        val dialog = scanAndStop()

        assertEquals(32, awaitState(*outcomes))
        assertFalse(dialog.isShowing)
        assertTrue(texts().containsAll(listOf("The scan was stopped. Scan your device to check it for threats.", "Scan device")))
    }

    @Test
    fun aRescanInTheSameVisitCanBeStoppedToo() {
        tap(R.id.scan_button)
        // The first scan finishes clean (4); the rescan is then stopped, and a cancelled scan work
        // entry shows its work was cancelled.
        assertEquals(4, awaitState(*outcomes))

        scanAndStop()
        assertTrue(WorkInfo.State.CANCELLED in scanWork().map { it.state })
    }

    @Test
    fun withoutInternetNoScanStartsAndTheDashboardSaysSo() {
        val connectivity = app.getSystemService(ConnectivityManager::class.java)
        // Empty capabilities on the active network leave it without internet, so the state is 16
        // at once and no work is enqueued.
        shadowOf(connectivity).setNetworkCapabilities(connectivity.activeNetwork, ShadowNetworkCapabilities.newInstance())
        tap(R.id.scan_button)

        assertEquals(16, model.getScanState())
        assertTrue(texts().contains("No internet connection. Connect and try again."))
        assertTrue(scanWork().isEmpty())
    }

    @Test
    fun aCleanTenthScanShowsTheDeviceSafeAndNotifiesTheMilestone() {
        val counter = ScanComponents.getScanTotalsRepository(app)
        // Nine increments, so the scan from the tap brings the total to ten.
        repeat(9) { counter.increment(app) }
        tap(R.id.scan_button)

        assertEquals(4, awaitState(*outcomes))
        assertTrue(texts().containsAll(listOf("Your device is safe", "10")))
        val notifications = shadowOf(app.getSystemService(NotificationManager::class.java)).allNotifications
        // Filtered to the 10-scan title, so other notifications do not matter, yet exactly one
        // such notice is expected.
        assertEquals(listOf("10 scans done"), notifications.map { it.extras.getString("android.title") }
            .filter { it == app.getString(R.string.scan_counter_10_notification_title) })
    }

    @Test
    fun withoutStorageAccessTheFirstScanAsksForItAndStartsOnTheAnswer() {
        TestDevice.setFileAccess(app, false)
        tap(R.id.scan_button)
        // Started activities are pulled until one targets PermissionManager; first() throws if the
        // sequence reaches null without one.
        val asked = generateSequence { shadowOf(activity).nextStartedActivityForResult }
            .first { it.intent.component?.className == PermissionManager::class.java.name }
        assertTrue(scanWork().isEmpty())

        // The RESULT_OK answer starts the scan, so exactly one scan work entry exists afterwards.
        shadowOf(activity).receiveResult(asked.intent, Activity.RESULT_OK, null)
        shadowOf(getMainLooper()).idle()
        assertEquals(1, scanWork().size)
    }

    @Test
    fun scanMilestonesNotifyOnceOnTheirExactTotalsAndNoneAfterMalware() {
        val repository = DashboardRepositoryProvider.getRepository(app)
        val notifications = app.getSystemService(NotificationManager::class.java)
        // Totals 10, 10, 11, 50, 100 give: the first 10 notifies, the repeat and 11 do not, 50
        // does, and 100 does not because a malware count of 1 is set just before it. Clearing
        // before each call keeps each list to that call's notices.
        val shown = listOf(10L, 10L, 11L, 50L, 100L).map { total ->
            if (total == 100L) AppServices.getPreferences().malwareCount = 1
            notifications.cancelAll()
            repository.checkScanMilestone(app, total)
            shadowOf(notifications).allNotifications.map { it.extras.getString("android.title") }
        }
        assertEquals(listOf(listOf("10 scans done"), emptyList(), emptyList(), listOf("50 scans done"), emptyList()), shown)
    }

    /**
     * get() blocks until WorkManager returns every work entry carrying the scan tag.
     */
    private fun scanWork() = WorkManager.getInstance(app).getWorkInfosByTag("scan_background_worker_tag").get()
}
