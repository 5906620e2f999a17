/*
 * onCreate sets the static instance before anything else, because AppServices.getPreferences reads
 * it for night mode. It then prepares the stores, notification channels, service registrations,
 * databases, crash reporting and scanner, and then the cloud, login, push and config singletons.
 * It finishes by registering observers and calling refresh. refresh is static, so screens can call
 * it through the companion. It reads the same instance and starts nothing until the EULA
 * preference is set.
 */
package com.lantavia.antivirus

import android.app.Application
import android.app.NotificationChannel
import android.app.NotificationManager
import androidx.appcompat.app.AppCompatDelegate
import androidx.lifecycle.ProcessLifecycleOwner
import androidx.localbroadcastmanager.content.LocalBroadcastManager
import app.core.ServiceLocator
import app.features.AnalyticsReporter
import app.features.NotificationsHandlerImpl
import app.features.ReportUtilsImpl
import app.karma.EventManager
import app.karma.KarmaConfig
import app.login.ConnectLoginManager
import app.login.DeviceIdentity
import app.main.AppForegroundObserver
import app.main.InstallReferrerTracker
import app.scan.db.PendingAppsDb
import app.scanner.AppManager
import app.scanner.LicenseActivatorBridge
import app.scanner.TelemetryMetadataProvider
import app.settings.SharedPreferenceStore
import app.settings.SharedPrefsStore
import com.bd.android.connect.devicemerge.DeviceMerger
import com.bd.android.connect.push.PushBroadcaster
import com.bd.android.connect.push.PushManager
import com.bd.android.connect.subscriptions.SubscriptionManager
import app.connect.ping.ConnectPing
import com.bd.android.shared.SharedUtils
import com.bd.android.shared.crash.ICrashReporter
import com.bd.android.shared.velroro.BdCloudComm
import com.bd.android.shared.zendarex.CircuitBreaker
import com.lantavia.antivirus.ec.EventTracker
import com.lantavia.antivirus.receivers.BDScanReceiver
import com.lantavia.antivirus.receivers.CheckBmsReceiver
import com.lantavia.antivirus.receivers.DismissNotificationReceiver
import com.lantavia.antivirus.receivers.UpdateChecker
import com.lantavia.scanner.RemoteScanReceiver
import com.lantavia.scanner.Scanner
import com.lantavia.scanner.katastif.DBKatastifAdapter
import com.lantavia.scanner.receiver.PackageChanges
import com.lantavia.scanner.receiver.ScanTriggers
import crashreport.CrashReportSetup
import http.HttpClientFactory
import remoteconfig.RemoteConfigManager

/**
 * The application: sets up the shared helpers, the registries and the app's background jobs once
 * per process. What needs the accepted EULA starts from refresh, which onboarding calls again once
 * the terms are accepted.
 */
open class BDApplication : Application() {

    /**
     * Set while the scan of not-yet-scanned apps and storage runs.
     */
    var isScanOnMountInProgress = false

    /**
     * Set once an on-install scan has finished since the last background scan started.
     */
    var isScanOnInstallDone = false

    fun resetScanOnInstallDone() {
        isScanOnInstallDone = false
    }

    override fun onCreate() {
        super.onCreate()
        instance = this
        SharedUtils.init(this)
        (HttpClientFactory.getStore() as SharedPrefsStore).init(this)
        SharedPreferenceStore.getOrCreate().init(this)
        // Set before any activity exists, so the first screen already uses the saved night mode.
        AppCompatDelegate.setDefaultNightMode(AppServices.getPreferences().nightMode)
        // The channels exist before any component started below can post a notification.
        createNotificationChannels()

        // Registers this app's implementations of the shared analytics, notification and report
        // helpers.
        ServiceLocator.setCommonUtils(AnalyticsReporter())
        ServiceLocator.setNotificationsUtils(NotificationsHandlerImpl())
        ServiceLocator.setReportUtils(ReportUtilsImpl())
        AppManager.initInstance(this)
        PendingAppsDb.create(this)
        DBKatastifAdapter.create(this)
        // Crash reporting is attached before the scanner and the network components start.
        CrashReportSetup.attachCrashReporter(this, crashReporter)
        Scanner.initialize(this, LicenseActivatorBridge.INSTANCE, TelemetryMetadataProvider.INSTANCE)

        CircuitBreaker.init()
        // Creates the preferences that the BdCloudComm constructor dereferences, so no component
        // may construct a BdCloudComm before this line.
        BdCloudComm.init(this)
        EventManager.init(this, KarmaConfig(getString(R.string.k_sensorName), getString(R.string.app_name)), false)
        // EventTracker is told the EULA state at startup; refresh later starts its periodic alarm
        // once the EULA is accepted.
        EventTracker.initialize(this, AppServices.getPreferences().isEulaAccepted)
        ConnectLoginManager.initialize(this, "com.lantavia", packageName)
        PushManager.initialize(this)
        // orEmpty turns missing push ids into empty strings, so the receiver is still registered
        // before any login.
        ConnectLoginManager.getInstance().let { LocalBroadcastManager.getInstance(this).registerReceiver(RemoteScanReceiver(),
            PushBroadcaster.createIntentFilter(it.pushAppId.orEmpty(), it.pushUserId.orEmpty())) }
        SubscriptionManager.initialize(this)
        DeviceMerger.init(this, packageName)
        RemoteConfigManager.init(this)

        // The process lifecycle reports when the whole app enters the foreground or background,
        // not single activities.
        ProcessLifecycleOwner.get().lifecycle.addObserver(AppForegroundObserver())
        DismissNotificationReceiver.register(this)
        InstallReferrerTracker.initialize(this)
        // Runs last, so everything it starts finds the components above ready.
        refresh()
    }

    /**
     * The channels the app's notifications are posted to.
     */
    private fun createNotificationChannels() {
        val manager = getSystemService(NotificationManager::class.java)
        // Creating a channel whose id already exists only updates its name, so running this on
        // every launch is harmless.
        listOf(
            "SECURITY" to R.string.notification_channel_security,
            "APP_STATE" to R.string.notification_channel_app_state,
            "HIGH_PRIORITY" to R.string.notification_channel_high_priority,
            "PUSH" to R.string.notification_channel_push,
        ).forEach { (id, name) ->
            manager.createNotificationChannel(NotificationChannel(id, getString(name), NotificationManager.IMPORTANCE_DEFAULT))
        }
    }

    companion object {
        /**
         * Reading this before onCreate sets it throws UninitializedPropertyAccessException.
         */
        lateinit var instance: BDApplication

        /**
         * Read once from SharedUtils and exposed to Java as a plain static field.
         */
        @JvmField
        val crashReporter: ICrashReporter = SharedUtils.getCrashReporter()

        /**
         * Starts what runs only after the EULA is accepted: the background scans, the update and
         * companion-app checks; calling it again does no harm.
         */
        @JvmStatic
        fun refresh() {
            // Until the EULA is accepted, no receiver or schedule below is set up.
            if (!AppServices.getPreferences().isEulaAccepted) {
                return
            }
            PackageChanges.INSTANCE.registerReceiver(instance)
            BDScanReceiver.registerReceivers(instance)
            ScanTriggers.register(instance)
            UpdateChecker.scheduleUpdateCheck(instance)
            CheckBmsReceiver.scheduleCheck(instance)
            EventTracker.getInstance().schedulePeriodicAlarm()
            // The ping is scheduled only if the device is logged in when refresh runs; a later
            // login gets it only from a later refresh call.
            if (DeviceIdentity.isLoggedIn()) {
                ConnectPing.schedulePing(instance)
            }
        }
    }
}
