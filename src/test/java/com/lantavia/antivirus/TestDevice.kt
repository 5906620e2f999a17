package com.lantavia.antivirus

import android.animation.ValueAnimator
import android.app.AppOpsManager
import android.app.Application
import android.content.ComponentName
import android.content.ContentProvider
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.content.pm.ApplicationInfo
import android.content.pm.PackageInfo
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import android.net.NetworkInfo
import android.net.wifi.WifiManager
import android.os.BatteryManager
import android.net.Uri
import android.os.Bundle
import android.os.Environment
import android.os.Looper
import android.os.Process
import android.os.SystemClock
import androidx.lifecycle.ProcessLifecycleOwner
import androidx.work.Configuration
import androidx.work.WorkInfo
import androidx.work.WorkManager
import androidx.work.WorkQuery
import androidx.work.testing.SynchronousExecutor
import androidx.work.testing.WorkManagerTestInitHelper
import com.google.android.finsky.externalreferrer.IGetInstallReferrerService
import com.lantavia.security.AvFreeProvider
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowContentResolver
import org.robolectric.shadows.ShadowEnvironment
import org.robolectric.shadows.ShadowSystem
import org.robolectric.shadows.ShadowNetworkCapabilities
import org.robolectric.shadows.ShadowNetworkInfo
import org.robolectric.shadows.ShadowPausedAsyncTask
import java.io.File
import java.util.concurrent.Executor
import java.util.concurrent.Executors
import java.util.concurrent.atomic.AtomicInteger
import java.util.zip.ZipEntry
import java.util.zip.ZipOutputStream

/**
 * The host's side of a device for tests and the launcher: WorkManager's test driver, mounted
 * storage, installed apps.
 */
object TestDevice {
    const val EICAR = "X5O!P%@AP[4\\PZX54(P^)7CC)7}\$EICAR-STANDARD-ANTIVIRUS-TEST-FILE!\$H+H*"

    /**
     * What the device does before the app's process starts (TestBDApplication calls it): its clock
     * shows the real time, WorkManager runs on the test driver, and App Startup's
     * ProcessLifecycleInitializer (named in the manifest) runs, which Robolectric does not do.
     */
    fun boot(app: Context) {
        SystemClock.setCurrentTimeMillis(System.currentTimeMillis())
        WorkManagerTestInitHelper.initializeTestWorkManager(
            app, Configuration.Builder().setExecutor(SynchronousExecutor()).setClock { ShadowSystem.currentTimeMillis() }.build()
        )
        ProcessLifecycleOwner::class.java.getMethod("init\$lifecycle_process_release", Context::class.java).invoke(null, app)
    }

    fun setUp(app: Context) {
        shadowOf(app.packageManager).setPackagesForUid(Process.myUid(), app.packageName)
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED)
        ShadowEnvironment.addExternalDir(Environment.getExternalStorageDirectory().path)
        addStore(app)
        online(app)
        addPackageInstaller(app)
        ShadowPausedAsyncTask.overrideExecutor(tasks)
        // The device's animations are off, as the app reads them (animator duration scale unset, 0).
        ValueAnimator.setDurationScale(0f)
    }

    /**
     * Runs the enqueued work whose time has come, as the system's job scheduler would.
     */
    fun runDueWork(app: Context) {
        val now = ShadowSystem.currentTimeMillis()
        release(app, WorkManager.getInstance(app).getWorkInfos(WorkQuery.fromStates(WorkInfo.State.ENQUEUED)).get()
            .filter { it.nextScheduleTimeMillis <= now })
    }

    /**
     * The test driver runs this work now: its constraints are met, and its initial delay and (when
     * periodic) its period have passed.
     */
    fun release(app: Context, infos: List<WorkInfo>) {
        val driver = WorkManagerTestInitHelper.getTestDriver(app)!!
        infos.forEach { info ->
            driver.setAllConstraintsMet(info.id)
            if (info.periodicityInfo != null) driver.setPeriodDelayMet(info.id)
            driver.setInitialDelayMet(info.id)
        }
    }

    fun putFile(path: String, text: String): File =
        File(Environment.getExternalStorageDirectory(), path).apply {
            parentFile?.mkdirs()
            writeText(text)
        }

    /**
     * Installs an app whose APK holds the text, and tells the app as the system does.
     */
    fun install(app: Context, packageName: String, content: String) {
        val apk = File(app.cacheDir, "$packageName.apk")
        ZipOutputStream(apk.outputStream()).use { zip ->
            zip.putNextEntry(ZipEntry("classes.dex"))
            zip.write(content.toByteArray())
            zip.closeEntry()
        }
        val info = PackageInfo().apply {
            this.packageName = packageName
            applicationInfo = ApplicationInfo().apply {
                this.packageName = packageName
                icon = android.R.drawable.sym_def_app_icon
                sourceDir = apk.path
                publicSourceDir = apk.path
            }
        }
        shadowOf(app.packageManager).installPackage(info)
        if (packageName == "com.lantavia.security") installCompanion(app)
        app.sendBroadcast(Intent(Intent.ACTION_PACKAGE_ADDED, Uri.parse("package:$packageName")))
    }

    /**
     * The companion security app's part of its install: its "avfree" provider (the stand-in, which
     * answers unlicensed; a test may pass one that answers licensed) and the scan-info permission
     * it lets this app hold.
     */
    fun installCompanion(app: Context, provider: ContentProvider = AvFreeProvider()) {
        ShadowContentResolver.registerProviderInternal(AvFreeProvider.AUTHORITY, provider)
        shadowOf(app as Application).grantPermissions("com.lantavia.security.GET_SCAN_INFO")
    }

    /**
     * The app store, which opens the store pages (market://details?id=...).
     */
    fun addStore(app: Context) {
        val store = ComponentName("com.android.vending", "com.android.vending.AssetBrowserActivity")
        shadowOf(app.packageManager).addActivityIfNotPresent(store)
        shadowOf(app.packageManager).addIntentFilterForActivity(store, IntentFilter(Intent.ACTION_VIEW).apply {
            addCategory(Intent.CATEGORY_DEFAULT)
            addDataScheme("market")
        })
    }

    /**
     * The store's install referrer service, bound as the store binds it, answers with this
     * install's referrer and its click and install-begin times (seconds); onAsk counts the asks.
     */
    fun setInstallReferrer(app: Context, referrer: String, clickSeconds: Long, installSeconds: Long, onAsk: () -> Unit = {}) {
        val service = object : IGetInstallReferrerService.Stub() {
            override fun c(request: Bundle) = Bundle().apply {
                onAsk()
                putString("install_referrer", referrer)
                putLong("referrer_click_timestamp_seconds", clickSeconds)
                putLong("install_begin_timestamp_seconds", installSeconds)
            }
        }
        val action = "com.google.android.finsky.BIND_GET_INSTALL_REFERRER_SERVICE"
        val store = ComponentName("com.android.vending", "com.google.android.finsky.externalreferrer.GetInstallReferrerService")
        shadowOf(app.packageManager).installPackage(PackageInfo().apply { packageName = store.packageName; longVersionCode = 80837300 })
        shadowOf(app.packageManager).addServiceIfNotPresent(store)
        shadowOf(app.packageManager).addIntentFilterForService(store, IntentFilter(action))
        shadowOf(app as Application).setComponentNameAndServiceForBindServiceForIntent(Intent(action).setComponent(store), store, service)
    }

    /**
     * Installs a web browser, so that links to web pages open outside the app.
     */
    fun installBrowser(app: Context) {
        val browser = ComponentName("org.example.browser", "org.example.browser.Browser")
        shadowOf(app.packageManager).addActivityIfNotPresent(browser)
        shadowOf(app.packageManager).addIntentFilterForActivity(browser, IntentFilter(Intent.ACTION_VIEW).apply {
            addCategory(Intent.CATEGORY_DEFAULT)
            addDataScheme("https")
        })
    }

    /**
     * Grants or takes back all-files access (Android 11+), which Robolectric's device grants by default.
     */
    fun setFileAccess(app: Context, granted: Boolean) =
        shadowOf(app.getSystemService(AppOpsManager::class.java)).setMode(AppOpsManager.OPSTR_MANAGE_EXTERNAL_STORAGE,
            Process.myUid(), app.packageName, if (granted) AppOpsManager.MODE_ALLOWED else AppOpsManager.MODE_ERRORED)

    /**
     * Puts the device online (its active network, mobile data or a joined unmetered Wi-Fi network,
     * reaches the internet) or offline (no active network).
     */
    fun online(app: Context, online: Boolean = true, wifi: Boolean = false) {
        val manager = app.getSystemService(ConnectivityManager::class.java)
        val type = if (wifi) ConnectivityManager.TYPE_WIFI else ConnectivityManager.TYPE_MOBILE
        shadowOf(manager).setActiveNetworkInfo(if (!online) null else
            ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED, type, 0, true, NetworkInfo.State.CONNECTED))
        if (wifi) app.getSystemService(WifiManager::class.java).isWifiEnabled = true
        if (!online) return
        val capabilities = ShadowNetworkCapabilities.newInstance()
        shadowOf(capabilities).addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET)
        shadowOf(capabilities).addTransportType(if (wifi) NetworkCapabilities.TRANSPORT_WIFI else NetworkCapabilities.TRANSPORT_CELLULAR)
        if (wifi) shadowOf(capabilities).addCapability(NetworkCapabilities.NET_CAPABILITY_NOT_METERED)
        shadowOf(manager).setNetworkCapabilities(manager.activeNetwork, capabilities)
    }

    /**
     * The device's network changes (see online): the system tells the apps (CONNECTIVITY_CHANGE)
     * and the watchers of Wi-Fi networks (network callbacks).
     */
    fun changeNetwork(app: Context, online: Boolean, wifi: Boolean) {
        val manager = app.getSystemService(ConnectivityManager::class.java)
        val onWifi = { manager.activeNetworkInfo?.type == ConnectivityManager.TYPE_WIFI }
        val wasOnWifi = onWifi()
        val lost = manager.activeNetwork
        online(app, online, wifi)
        if (onWifi() != wasOnWifi) shadowOf(manager).networkCallbacks.forEach { if (wasOnWifi) it.onLost(lost!!) else it.onAvailable(manager.activeNetwork!!) }
        app.sendStickyBroadcast(Intent(ConnectivityManager.CONNECTIVITY_ACTION).putExtra(ConnectivityManager.EXTRA_NO_CONNECTIVITY, !online))
    }

    /**
     * Plugs the charger in or out: the battery's state (a sticky broadcast) and the system's
     * power broadcast.
     */
    fun charger(app: Context, plugged: Boolean) {
        app.sendStickyBroadcast(Intent(Intent.ACTION_BATTERY_CHANGED).putExtra(BatteryManager.EXTRA_PLUGGED, if (plugged) BatteryManager.BATTERY_PLUGGED_AC else 0))
        app.sendBroadcast(Intent(if (plugged) Intent.ACTION_POWER_CONNECTED else Intent.ACTION_POWER_DISCONNECTED))
    }

    /**
     * Removes an installed app, and tells the apps as the system does.
     */
    fun uninstall(app: Context, packageName: String) {
        shadowOf(app.packageManager).deletePackage(packageName)
        app.sendBroadcast(Intent(Intent.ACTION_PACKAGE_REMOVED, Uri.parse("package:$packageName")).putExtra(Intent.EXTRA_DATA_REMOVED, true))
    }

    /**
     * The system's package installer, which answers the uninstall request (ACTION_DELETE).
     */
    fun addPackageInstaller(app: Context) {
        val installer = ComponentName("com.android.packageinstaller", "com.android.packageinstaller.UninstallerActivity")
        shadowOf(app.packageManager).addActivityIfNotPresent(installer)
        shadowOf(app.packageManager).addIntentFilterForActivity(installer,
            IntentFilter(Intent.ACTION_DELETE).apply { addCategory(Intent.CATEGORY_DEFAULT); addDataScheme("package") })
    }

    /**
     * The app's AsyncTasks (the scan engine's tasks) run on this pool, which counts those not done.
     */
    private val tasks = object : Executor {
        val pending = AtomicInteger()
        private val pool = Executors.newCachedThreadPool()
        override fun execute(task: Runnable) {
            pending.incrementAndGet()
            pool.execute { try { task.run() } finally { pending.decrementAndGet() } }
        }
    }

    /**
     * Lets the running work and background tasks finish (for up to a minute), running the main
     * looper meanwhile, as the device would; done after 0.5 s with none (file events come late).
     */
    fun finishWork(app: Context) {
        val work = WorkManager.getInstance(app)
        var quiet = 0
        repeat(6000) {
            shadowOf(Looper.getMainLooper()).idle()
            if (tasks.pending.get() > 0 || work.getWorkInfos(WorkQuery.fromStates(WorkInfo.State.RUNNING)).get().isNotEmpty()) quiet = 0
            else if (++quiet == 50) return
            Thread.sleep(10)
        }
    }

    /**
     * The storage is mounted, and the system tells the apps.
     */
    fun mount(app: Context) {
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED)
        app.sendBroadcast(Intent(Intent.ACTION_MEDIA_MOUNTED, Uri.fromFile(Environment.getExternalStorageDirectory())))
    }

    /**
     * Runs the enqueued work with this tag (a worker's class name or its task's tag) now, as if
     * its time had come and its constraints were met.
     */
    fun runWork(app: Context, tag: String) {
        release(app, WorkManager.getInstance(app).getWorkInfos(WorkQuery.Builder.fromTags(listOf(tag)).addStates(listOf(WorkInfo.State.ENQUEUED)).build()).get())
    }

    /**
     * Runs the main looper while real time passes (the app's own threads work meanwhile) until the
     * condition holds, for up to 10 s.
     */
    fun waitUntil(what: String = "condition", condition: () -> Boolean) {
        val end = System.currentTimeMillis() + 10_000
        while (!condition()) {
            check(System.currentTimeMillis() < end) { "$what not met in 10 s" }
            shadowOf(Looper.getMainLooper()).idle()
            Thread.sleep(10)
        }
    }

    /**
     * Drops the app's process-wide stores (static fields), as a new process starts without them;
     * Robolectric's sandbox keeps them from the test before.
     */
    fun dropStores(vararg stores: Pair<Class<*>, String>) =
        stores.forEach { (type, field) -> type.getDeclaredField(field).apply { isAccessible = true }.set(null, null) }
}
