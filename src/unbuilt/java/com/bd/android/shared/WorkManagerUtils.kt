package com.bd.android.shared

import android.content.Context
import androidx.work.Configuration
import androidx.work.WorkManager
import u5.j_2

@Synchronized
fun getSafeWMInstance(context: Context): WorkManager {
    if (!WorkManager.isInitialized()) {
        val configuration = Configuration.Builder().build()
        WorkManager.initialize(context.applicationContext, configuration)
    }
    return WorkManager.getInstance(context)
}

@Synchronized
fun getSafeRemoteWMInstance(context: Context): j_2 {
    var appCtx = context.applicationContext
    // Same guard as above, but the default process name is set here too.
    if (!WorkManager.isInitialized()) {
        val config: Configuration = Configuration.Builder()
            .setDefaultProcessName(appCtx.packageName)
            .build()
        WorkManager.initialize(context.applicationContext, config)
    }
    return j_2.g(context)
}
