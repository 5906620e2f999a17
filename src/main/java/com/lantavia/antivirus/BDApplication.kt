package com.lantavia.antivirus

import android.app.Application
import com.bd.android.shared.SharedUtils
import com.bd.android.shared.crash.ICrashReporter

/**
 * The application: sets up the shared helpers, the registries and the app's background jobs once
 * per process. What needs the accepted EULA starts from refresh, which onboarding calls again once
 * the terms are accepted.
 */
class BDApplication : Application() {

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
        refresh()
    }

    companion object {
        lateinit var instance: BDApplication

        @JvmField
        val crashReporter: ICrashReporter = SharedUtils.getCrashReporter()

        /**
         * Starts what runs only after the EULA is accepted; calling it again does no harm.
         */
        @JvmStatic
        fun refresh() {
            if (!AppServices.getPreferences().isEulaAccepted) {
                return
            }
        }
    }
}
