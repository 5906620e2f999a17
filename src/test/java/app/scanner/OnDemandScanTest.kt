/*
 * Runs the on-demand scan end to end on a simulated device that holds one infected and one clean
 * app and file. The tests check what is stored, broadcast and notified for a finished scan, a
 * stopped scan, a scan without storage access and a scan refused by the licence, and also check
 * the threat classification helpers. Each scan goes through scan(), which observes ScanManager's
 * states, enqueues and runs the worker, and turns the main looper until an end state arrives.
 */
package app.scanner

import android.app.AppOpsManager
import android.app.NotificationManager
import android.content.Context
import android.os.Looper.getMainLooper
import android.os.Process
import androidx.work.WorkManager
import app.core.ServiceLocator
import app.scan.db.MalwareEntry
import app.scan.db.MalwareListDb
import app.security.ScanComponents
import com.bd.android.shared.LicenseActivator
import com.lantavia.antivirus.TestDevice
import com.lantavia.scanner.IResponseScan
import com.lantavia.scanner.ResultInfo
import com.lantavia.scanner.Scanner
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import java.time.Duration

/**
 * The on-demand scan as the dashboard starts it: ScanManager enqueues ScanBackgroundWorker, the
 * worker drives the Scanner, stores the threats and broadcasts the outcome back to ScanManager.
 */
@RunWith(RobolectricTestRunner::class)
class OnDemandScanTest {
    private val app: Context = RuntimeEnvironment.getApplication()
    /**
     * Every scan state ScanManager posts, in order; the tests read the last one as the outcome.
     */
    private val events = mutableListOf<ScanEvent>()
    private val store get() = MalwareListDb.getInstance(app)

    @Before
    fun setUp() {
        TestDevice.setUp(app)
        // The store is a process-wide singleton, and the test JVM keeps it from test to test.
        store.deleteMalware(true)
        // What onboarding sets when the companion app is absent.
        LicenseActivator.getInstance().setThirdPartyLicenseStatus(true)
        // On by default; the scanner outlives each test's application, so it is set again.
        Scanner.getInstance().setScanStorageStatus(true)
        // One app and one download carry the EICAR content, so a full scan should find one threat
        // of each kind.
        TestDevice.install(app, "com.example.bad", TestDevice.EICAR)
        TestDevice.install(app, "com.example.good", "hello")
        TestDevice.putFile("Download/eicar.apk", TestDevice.EICAR)
        TestDevice.putFile("Download/clean.apk", "hello")
    }

    /**
     * Starts the scan as the dashboard does and runs it until ScanManager reports the outcome.
     */
    private fun scan(stop: Boolean = false) {
        val manager = ScanComponents.getMalwareDataSource(app)
        // The observer is added before the scan is scheduled, so no early state is missed.
        manager.scanStateLiveData.observeForever { events += it }
        manager.scheduleBackgroundScan()
        TestDevice.runDueWork(app)
        if (stop) manager.cancelScan()
        // The wait counts event types 4, 8, 16 and 32 as ending a scan. It also requires the
        // tagged work to be finished, so the worker's stores are done before the assertions run.
        await { events.last().eventType in listOf(4, 8, 16, 32) && work().all { it.state.isFinished } }
    }

    private fun work() = WorkManager.getInstance(app).getWorkInfosByTag("scan_background_worker_tag").get()

    /**
     * Runs up to 500 rounds, each advancing the main looper by 100 ms of simulated time and
     * sleeping 5 ms of real time for background threads, about 50 s simulated in all. If the
     * condition never holds it fails with the event types seen.
     */
    private fun await(done: () -> Boolean) {
        repeat(500) {
            shadowOf(getMainLooper()).idleFor(Duration.ofMillis(100))
            if (done()) return
            Thread.sleep(5)
        }
        error("no outcome; events ${events.map { it.eventType }}")
    }

    /**
     * Apps are listed by package name and files by their path after external-cache/; a path
     * without that part, such as /old/eicar.apk, is kept whole.
     */
    private fun stored() = store.unsortedMalwareList.map { it.packageName ?: it.filePath.substringAfter("external-cache/") }

    /**
     * The text of the notification posted with id 1201, or null when none was posted.
     */
    private fun resultNotification(): String? =
        shadowOf(app.getSystemService(NotificationManager::class.java)).getNotification(1201)
            ?.extras?.getCharSequence("android.text")?.toString()

    @Test
    fun scanStoresAndReportsTheInfectedAppAndFile() {
        // Reads the scan count first, so the last check shows that one finished scan adds exactly
        // one.
        val scans = ServiceLocator.getDbHelper(app).count.value!!
        scan()

        // The app threat comes first, then the file threat; both have status 1, and isFile marks
        // only the second.
        assertEquals(listOf("com.example.bad", "Download/eicar.apk"), stored())
        assertEquals(listOf(1, 1), store.unsortedMalwareList.map { it.statusCode })
        assertEquals(listOf(0, 1), store.unsortedMalwareList.map { it.isFile })
        assertTrue(events.any { it.eventType == 2 })
        assertEquals(8, events.last().eventType)
        assertEquals(app.getString(StringIds.RESULT_FORMAT, app.getString(StringIds.MALWARE)), resultNotification())
        assertEquals(scans + 1, ServiceLocator.getDbHelper(app).count.value)
    }

    @Test
    fun threatsAreClassifiedByNameAndStatus() {
        assertEquals("untrusted", ThreatUtils.classifyThreat("Android.Riskware.TestKey.rA"))
        assertEquals("pua", ThreatUtils.classifyThreat("Android.Riskware.Agent"))
        assertEquals("banker", ThreatUtils.classifyThreat("Android.Trojan.Marcher.B"))
        assertEquals("malicious", ThreatUtils.classifyThreat("EICAR-Test-File (not a virus)"))

        fun entry(code: Int, pkg: String? = "p") = MalwareEntry().apply { statusCode = code; packageName = pkg }
        // 2 or 4 gives 6: the clean entry and the status-1 entry without a package name add no
        // flags here.
        assertEquals(2 or 4, ThreatUtils.computeDetectionFlags(listOf(entry(2), entry(4), entry(0), entry(1, null))))
        // With 2, 4 and 8 all set (14), the primary flag is 8.
        assertEquals(8, ThreatUtils.getPrimaryFlag(2 or 4 or 8))
    }

    @Test
    fun stopEndsTheScanAsCanceledAndStoresNothing() {
        scan(stop = true)

        // Stopping ends with event type 32, keeps no threat and posts no result notification.
        assertEquals(32, events.last().eventType)
        assertEquals(emptyList<String>(), stored())
        assertEquals(null, resultNotification())
    }

    @Test
    fun withoutStorageAccessOnlyAppsAreScannedAndFileThreatsStay() {
        // A file threat from an earlier scan, stored before this one starts.
        store.insertMalware("EICAR-Test-File (not a virus)", 1, null, "/old/eicar.apk", 1, false)
        Scanner.getInstance().setScanStorageStatus(false)
        scan()
        // Only the infected app is added and the old file entry stays; Download/eicar.apk is not
        // found.
        assertEquals(listOf("/old/eicar.apk", "com.example.bad"), stored())

        // A storage scan without all-files access is refused.
        shadowOf(app.getSystemService(AppOpsManager::class.java))
            .setMode(AppOpsManager.OPSTR_MANAGE_EXTERNAL_STORAGE, Process.myUid(), app.packageName, AppOpsManager.MODE_IGNORED)
        var results: List<ResultInfo?>? = null
        // Calls the Scanner directly; only the finished callback is recorded.
        Scanner.getInstance().ScanStorage(object : IResponseScan {
            override fun ResponseScanFinished(resultScan: ArrayList<ResultInfo?>?) { results = resultScan }
            override fun ResponseScanInProgress(actionType: Int, packageAnalyzed: String?, progress: Int) {}
            override fun ResponseScanInProgress(scannedCount: Int, toScanCount: Int) {}
        })
        await { results != null }
        assertEquals(listOf(-318), results!!.map { it!!.result })
    }

    @Test
    fun refusedLicenceEndsTheScanWithAnErrorAndStoresNothing() {
        // With the third-party licence refused, the scan ends with event type 16 and error code
        // -1, and the notification shows the error text.
        LicenseActivator.getInstance().setThirdPartyLicenseStatus(false)
        scan()

        assertEquals(16, events.last().eventType)
        assertEquals(-1, events.last().errorCode)
        assertEquals(emptyList<String>(), stored())
        assertEquals(app.getString(StringIds.ERROR), resultNotification())
    }
}
