/*
 * Robolectric tests drive the scanner's background paths from start to finish: scans on install,
 * on storage mount and on finished downloads, download-cache states, apps held pending while
 * offline, the remote scan command, dropping pending apps on removal, and the sample upload queue.
 * setUp prepares the device, empties the malware list, accepts the EULA, runs onboarding and
 * drains the queued work, so each test starts from an onboarded app. Tests act through TestDevice
 * (installs, files, mounts, network and charger changes) and drain work with finishWork. They then
 * read the malware database, the content intents of notifications, broadcasts or the stub cloud
 * server.
 */
package com.lantavia.scanner

import android.app.AppOpsManager
import android.app.Application
import android.app.NotificationManager
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.Environment
import android.os.Looper.getMainLooper
import android.os.Process
import androidx.work.WorkManager
import app.core.ServiceLocator
import app.login.DeviceIdentity
import app.onboarding.OnboardingUtils
import app.scan.db.MalwareListDb
import app.scan.db.PendingAppsDb
import cloudstub.CloudServer
import com.bd.android.shared.BDHashing
import com.lantavia.antivirus.AppServices
import com.lantavia.antivirus.MainActivity
import com.lantavia.antivirus.TestDevice
import com.lantavia.scanner.katastif.DBKatastifAdapter
import com.lantavia.scanner.receiver.PackageChanges
import commands.ScanManager
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import java.io.File
import java.time.Duration

@RunWith(RobolectricTestRunner::class)
class BackgroundScansTest {
    private val app: Context = RuntimeEnvironment.getApplication()
    private val notifications = shadowOf(app.getSystemService(NotificationManager::class.java))
    /**
     * A getter, so every read queries the stored malware list again.
     */
    private val stored get() = MalwareListDb.getInstance(app).unsortedMalwareList

    @Before
    fun setUp() {
        TestDevice.setUp(app)
        // Empties earlier findings so the list checks see only this test's results.
        MalwareListDb.getInstance(app).deleteMalware(true)
        // What "Enable protection" on the first screen does.
        AppServices.getPreferences().setEulaAccepted(true)
        OnboardingUtils.setUpOnboarding(app)
        // Drains the work that onboarding queued, so it cannot overlap with the test.
        TestDevice.finishWork(app)
    }

    /**
     * Reads the intent saved in the PendingIntent that notification id opens. It fails if that
     * notification was never posted.
     */
    private fun opened(id: Int): Intent = shadowOf(notifications.getNotification(id).contentIntent).savedIntent

    @Test
    fun installScanNotifiesTheThreatOnlyForTheInfectedApp() {
        // Clears the upload queue so the later check sees only the sample this install asks for.
        DBKatastifAdapter.getInstance().deletePackages()
        TestDevice.install(app, "com.example.bad", TestDevice.EICAR)
        TestDevice.install(app, "com.example.good", "hello")
        TestDevice.finishWork(app)

        assertEquals(listOf("com.example.bad"), stored.map { it.packageName })
        // The notification id is the hash of the package name, so each infected app gets its own
        // notification. Tapping it opens MainActivity with source malware_dialog.
        val tap = opened(BDHashing.hash_String("com.example.bad"))
        assertEquals(MainActivity::class.java.name, tap.component!!.className)
        assertEquals("malware_dialog", tap.getStringExtra("source"))
        // The clean app, hashed the same way, has no notification.
        assertNull(notifications.getNotification(BDHashing.hash_String("com.example.good")))
        // The engine asked for a sample of the threat: it waits in the upload queue for a charger.
        assertEquals(listOf("com.example.bad"), DBKatastifAdapter.getInstance().allPackages.map { it.pkgname })
    }

    @Test
    fun mountScanStoresAndNotifiesTheInfectedFile() {
        // No switch touched: at first run the mount scan is on, as the storage-scan setting shows.
        val eicar = TestDevice.putFile("Documents/eicar.apk", TestDevice.EICAR)
        TestDevice.putFile("Documents/notes.apk", "hello")
        // The mount event starts the storage scan, even though no setting was changed beforehand.
        TestDevice.mount(app)
        // Advances the looper 3 minutes so the delayed mount handling runs, then runs the due work
        // and drains the rest.
        shadowOf(getMainLooper()).idleFor(Duration.ofMinutes(3))
        TestDevice.runDueWork(app)
        TestDevice.finishWork(app)

        // Only the infected file's path is stored. The clean .apk beside it is not.
        assertEquals(listOf(eicar.path), stored.map { it.filePath })
        assertEquals("new_infection_after_on_mount", opened(1010).getStringExtra("source"))
        assertTrue(ServiceLocator.getPreferences(app).isOnMountSuccess)
    }

    @Test
    fun downloadScanSkipsAFileAlreadyScanned() {
        val file = File(Environment.getExternalStorageDirectory(), "Download/eicar.apk")
        // A browser writes the download aside and moves it in when complete.
        TestDevice.putFile("eicar.part", TestDevice.EICAR).renameTo(file)
        val work = WorkManager.getInstance(app)
        // Polls until unique work named after the file path is queued, which shows the rename was
        // noticed.
        TestDevice.waitUntil("download scan") { work.getWorkInfosForUniqueWork("download_scan:${file.path}").get().isNotEmpty() }
        TestDevice.finishWork(app)
        // A second, explicit request for the same path.
        startDownloadScan(app, file.path)
        TestDevice.finishWork(app)

        // Exactly one result broadcast means the second request for the already-scanned file was
        // skipped.
        val results = shadowOf(app as Application).broadcastIntents.filter { it.action == "com.lantavia.scanner.ON_DOWNLOAD_SCAN_RESULT" }
        assertEquals(1, results.size)
        assertEquals(1, (results[0].getSerializableExtra("RESULT") as ResultInfo).result)
        // The unique name still holds a single entry.
        assertEquals(1, work.getWorkInfosForUniqueWork("download_scan:${file.path}").get().size)
    }

    @Test
    fun downloadCacheRescansOnlyChangedFiles() {
        val file = TestDevice.putFile("Documents/a.apk", "one")
        // A path the cache has not seen before is added as NEW_EVENT.
        assertEquals(CacheElementState.NEW_EVENT, handleCacheOperation(app, file.path, CacheOperation.ADD_ELEMENT, CacheElementState.NEW_EVENT))
        handleCacheOperation(app, file.path, CacheOperation.UPDATE_ELEMENT_STATE, CacheElementState.SCAN_IN_PROGRESS)
        // The size grows from 3 to 8 bytes while the scan is running.
        file.writeText("one more")
        // Changed while being scanned: the finished scan must not count, the worker scans again.
        assertEquals(CacheElementState.NEW_EVENT_DIFFERENT_SIZE, handleCacheOperation(app, file.path, CacheOperation.ADD_ELEMENT, CacheElementState.NEW_EVENT))
        // Finishing that scan keeps NEW_EVENT_DIFFERENT_SIZE instead of SCAN_FINISHED, so the
        // worker sees that a rescan is needed.
        assertEquals(CacheElementState.NEW_EVENT_DIFFERENT_SIZE, handleCacheOperation(app, file.path, CacheOperation.UPDATE_ELEMENT_STATE, CacheElementState.SCAN_FINISHED))
        handleCacheOperation(app, file.path, CacheOperation.UPDATE_ELEMENT_STATE, CacheElementState.SCAN_IN_PROGRESS)
        // The second scan runs on the current size, so its finish is recorded.
        assertEquals(CacheElementState.SCAN_FINISHED, handleCacheOperation(app, file.path, CacheOperation.UPDATE_ELEMENT_STATE, CacheElementState.SCAN_FINISHED))
        // Adding an unchanged, finished file returns SCAN_FINISHED, so no new scan is queued.
        assertEquals(CacheElementState.SCAN_FINISHED, handleCacheOperation(app, file.path, CacheOperation.ADD_ELEMENT, CacheElementState.NEW_EVENT))
        // Changed after its scan: a new download to scan.
        file.writeText("two")
        // The size changes from 8 to 3 bytes after the scan, so the file comes back as NEW_EVENT.
        assertEquals(CacheElementState.NEW_EVENT, handleCacheOperation(app, file.path, CacheOperation.ADD_ELEMENT, CacheElementState.NEW_EVENT))
        // A path the cache has never seen gives null.
        assertNull(handleCacheOperation(app, "/unknown", CacheOperation.UPDATE_ELEMENT_STATE, CacheElementState.SCAN_FINISHED))
    }

    /**
     * Brings the network back (online, not Wi-Fi) with the app in use and the first scan marked
     * incomplete, then drains the work this starts.
     */
    private fun networkBack() {
        // In use, and the first scan not yet complete (the sandbox keeps these stores across tests).
        AppServices.getPreferences().setAppInBackground(false)
        ServiceLocator.getPreferences(app).setOneScanComplete(false)
        TestDevice.changeNetwork(app, online = true, wifi = false)
        TestDevice.finishWork(app)
    }

    @Test
    fun appsInstalledOfflineAreKeptPendingAndScannedWhenTheNetworkIsBack() {
        // Mount is marked as succeeded beforehand, so the stored infection can only come from the
        // install path.
        ServiceLocator.getPreferences(app).setOnMountSuccess(true)
        PendingAppsDb.getInstance().clearPendingApps()
        TestDevice.changeNetwork(app, online = false, wifi = false)
        TestDevice.install(app, "com.example.bad", TestDevice.EICAR)
        TestDevice.finishWork(app)
        // While offline the app is held as pending, notification 1202 tells the user, and nothing
        // is scanned yet.
        assertEquals(listOf("com.example.bad"), PendingAppsDb.getInstance().allPendingApps)
        assertEquals("app_installed_no_internet_notif", opened(1202).getStringExtra("source"))
        assertEquals(0, stored.size)
        networkBack()

        // Once the network is back the pending app is scanned, found infected, notified with its
        // own source, and install success is set.
        assertEquals(listOf("com.example.bad"), stored.map { it.packageName })
        assertEquals("new_infection_after_no_internet", opened(1010).getStringExtra("source"))
        assertTrue(ServiceLocator.getPreferences(app).isOnInstallSuccess)
    }

    @Test
    fun notScannedAppsWorkerEndsWhenItsScanFails() {
        // The storage scan it owes fails without all-files access.
        shadowOf(app.getSystemService(AppOpsManager::class.java))
            .setMode(AppOpsManager.OPSTR_MANAGE_EXTERNAL_STORAGE, Process.myUid(), app.packageName, AppOpsManager.MODE_IGNORED)
        // The infected file is left for the storage scan that the worker still owes, and that scan
        // cannot read it without all-files access.
        TestDevice.putFile("Documents/eicar.apk", TestDevice.EICAR)
        ServiceLocator.getPreferences(app).setOnInstallSuccess(true)
        // Install has succeeded but mount has not, so the worker owes only the storage scan.
        ServiceLocator.getPreferences(app).setOnMountSuccess(false)
        networkBack()

        // The unique worker ran once and finished. It stored nothing and left mount success false,
        // rather than retrying without end.
        val runs = WorkManager.getInstance(app).getWorkInfosForUniqueWork("scan_not_scanned_apps").get()
        assertTrue(runs.single().state.isFinished)
        assertEquals(0, stored.size)
        assertTrue(!ServiceLocator.getPreferences(app).isOnMountSuccess)
    }

    @Test
    fun remoteScanCommandReportsTheThreatsFound() {
        TestDevice.install(app, "com.example.bad", TestDevice.EICAR)
        TestDevice.finishWork(app)
        // Logged in (the test sandbox keeps one process: point the login state at this app).
        DeviceIdentity.init(app)
        app.getSharedPreferences("connect_session", Context.MODE_PRIVATE).edit().putString("user_token", "token").commit()
        // A push with a scan command, as PushBroadcaster hands it on.
        RemoteScanReceiver().onReceive(app, Intent("com.lantavia.fcm.intent.RECEIVE").putExtra("command", """{"action":"scan","id":"7"}"""))
        // nextStartedService returns null once no starts remain, which ends the sequence. first
        // then fails if the remote scan service was never started.
        val start = generateSequence { shadowOf(app as Application).nextStartedService }
            .first { it.component!!.className == BDScanRemoteService::class.java.name }
        // Builds the service from that intent and delivers one start command so the scan runs.
        Robolectric.buildService(BDScanRemoteService::class.java, start).create().startCommand(0, 1)
        TestDevice.finishWork(app)

        // The last three statuses sent are: running, a report with one unresolved app and its
        // package as the path, and then idle.
        val sent = ScanManager.getSentStatuses().takeLast(3).map { it.get("status").toString() }
        assertEquals("running", sent[0])
        val status = JSONObject(sent[1])
        assertEquals(1, status.getInt("apps_unresolved"))
        assertEquals("com.example.bad", status.getJSONArray("details_unresolved").getJSONObject(0).getString("path"))
        assertEquals("idle", sent[2])
    }

    @Test
    fun uninstalledAppDropsItsPendingScan() {
        val pending = PendingAppsDb.getInstance()
        pending.clearPendingApps()
        pending.addPendingApp("com.example.gone")
        pending.addPendingApp("com.example.updated")
        // A removal without EXTRA_REPLACING drops the pending app.
        PackageChanges.INSTANCE.onReceive(app, Intent(Intent.ACTION_PACKAGE_REMOVED, Uri.parse("package:com.example.gone")))
        // A removal marked as replacing is an update, so the app stays pending.
        PackageChanges.INSTANCE.onReceive(app, Intent(Intent.ACTION_PACKAGE_REMOVED, Uri.parse("package:com.example.updated"))
            .putExtra(Intent.EXTRA_REPLACING, true))

        assertEquals(listOf("com.example.updated"), pending.allPendingApps)
    }

    @Test
    fun uploadQueueSendsSamplesToTheCloudWhileChargingOnWifi() {
        // The stub server is reset and started so the upload checks see only this test's uploads.
        CloudServer.reset()
        CloudServer.start()
        val queue = DBKatastifAdapter.getInstance()
        queue.deletePackages()
        val sample = TestDevice.putFile("Documents/sample.apk", "sample")
        // This path does not exist on disk.
        queue.addPackage("/storage/gone.apk", 1)
        queue.addPackage(sample.path, 1)
        // Repeating the sample path with a true last argument leaves the count at 2 and turns on
        // hasForcePackages.
        queue.addPackage(sample.path, 1, null, true)
        assertEquals(2, queue.countPackages())
        assertTrue(queue.hasForcePackages())
        // The queue is sent at the end of each scan: a missing file leaves it, the rest waits for a charger.
        TestDevice.install(app, "com.example.one", "hello")
        TestDevice.finishWork(app)
        TestDevice.waitUntil("missing sample dropped") { queue.countPackages() == 1 }
        assertEquals(listOf(sample.path), queue.allPackages.map { it.pkgname })
        // Without a charger nothing has been uploaded yet.
        assertEquals(0, CloudServer.uploads.size)

        // Charging on Wi-Fi lets the next scan's send upload the sample.
        TestDevice.charger(app, true)
        TestDevice.changeNetwork(app, online = true, wifi = true)
        TestDevice.install(app, "com.example.two", "hello")
        TestDevice.finishWork(app)
        // Compares the uploaded bytes with the file's text. A missing body counts as empty.
        TestDevice.waitUntil("sample on the server") { CloudServer.uploads.values.any { String(it.bytes ?: ByteArray(0)) == "sample" } }
        // Once the cloud has it, the next send is told the file exists, and the sample leaves the queue.
        TestDevice.install(app, "com.example.three", "hello")
        TestDevice.finishWork(app)
        // After the cloud has the sample, the next send drops it, leaving the queue empty.
        TestDevice.waitUntil("queue emptied") { queue.countPackages() == 0 }
    }
}
