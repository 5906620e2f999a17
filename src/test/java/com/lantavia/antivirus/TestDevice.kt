package com.lantavia.antivirus

import android.content.Context
import android.content.Intent
import android.content.pm.ApplicationInfo
import android.content.pm.PackageInfo
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import android.net.Uri
import android.os.Environment
import android.os.Process
import androidx.work.Configuration
import androidx.work.WorkInfo
import androidx.work.WorkManager
import androidx.work.WorkQuery
import androidx.work.testing.SynchronousExecutor
import androidx.work.testing.WorkManagerTestInitHelper
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowEnvironment
import org.robolectric.shadows.ShadowNetworkCapabilities
import java.io.File
import java.util.zip.ZipEntry
import java.util.zip.ZipOutputStream

/**
 * The host's side of a device for tests and the launcher: WorkManager's test driver, mounted
 * storage, installed apps.
 */
object TestDevice {
    const val EICAR = "X5O!P%@AP[4\\PZX54(P^)7CC)7}\$EICAR-STANDARD-ANTIVIRUS-TEST-FILE!\$H+H*"

    fun setUp(app: Context) {
        WorkManagerTestInitHelper.initializeTestWorkManager(
            app, Configuration.Builder().setExecutor(SynchronousExecutor()).build()
        )
        shadowOf(app.packageManager).setPackagesForUid(Process.myUid(), app.packageName)
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED)
        ShadowEnvironment.addExternalDir(Environment.getExternalStorageDirectory().path)
        online(app)
    }

    /**
     * Runs the enqueued work whose time has come, as the system's job scheduler would.
     */
    fun runDueWork(app: Context) {
        val driver = WorkManagerTestInitHelper.getTestDriver(app)!!
        val now = System.currentTimeMillis()
        WorkManager.getInstance(app).getWorkInfos(WorkQuery.fromStates(WorkInfo.State.ENQUEUED)).get()
            .filter { it.nextScheduleTimeMillis <= now }
            .forEach { info ->
                driver.setAllConstraintsMet(info.id)
                if (info.periodicityInfo != null) driver.setPeriodDelayMet(info.id) else driver.setInitialDelayMet(info.id)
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
                sourceDir = apk.path
                publicSourceDir = apk.path
            }
        }
        shadowOf(app.packageManager).installPackage(info)
        app.sendBroadcast(Intent(Intent.ACTION_PACKAGE_ADDED, Uri.parse("package:$packageName")))
    }

    /**
     * Puts the device online: its active network reaches the internet.
     */
    fun online(app: Context) {
        val manager = app.getSystemService(ConnectivityManager::class.java)
        val capabilities = ShadowNetworkCapabilities.newInstance()
        shadowOf(capabilities).addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET)
        shadowOf(manager).setNetworkCapabilities(manager.activeNetwork, capabilities)
    }
}
