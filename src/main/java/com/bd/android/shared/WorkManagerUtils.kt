/*
 * Helpers that initialize WorkManager if nothing has done so yet, then return the local or
 * multiprocess instance. Whichever helper initializes first fixes the configuration for the whole
 * process.
 */
package com.bd.android.shared

import android.content.Context
import androidx.work.Configuration
import androidx.work.WorkManager
import androidx.work.multiprocess.RemoteWorkManager

/**
 * Both top-level helpers lock the same file class, so the check-then-initialize pair of one never
 * interleaves with the other.
 */
@Synchronized
fun getSafeWMInstance(context: Context): WorkManager {
    if (!WorkManager.isInitialized()) {
        val configuration = Configuration.Builder().build()
        WorkManager.initialize(context.applicationContext, configuration)
    }
    return WorkManager.getInstance(context)
}

@Synchronized
fun getSafeRemoteWMInstance(context: Context): RemoteWorkManager {
    var appCtx = context.applicationContext
    if (!WorkManager.isInitialized()) {
        val config: Configuration = Configuration.Builder()
            .setDefaultProcessName(appCtx.packageName)
            .build()
        WorkManager.initialize(context.applicationContext, config)
    }
    return RemoteWorkManager.getInstance(context)
}
