/*
 * Supplies WorkManager to androidx.startup. create() initializes it once with a configuration
 * whose default process name is the app's package name, then returns the singleton, and no other
 * initializer has to run first.
 */
package com.bd.android.shared

import android.content.Context
import androidx.startup.Initializer
import androidx.work.Configuration
import androidx.work.WorkManager
import java.util.Collections

class CustomWorkManagerInitializer: Initializer<WorkManager> {

    val tag = CustomWorkManagerInitializer::class.java.simpleName


    override fun create(context: Context): WorkManager {
        val config = Configuration.Builder()
            .setDefaultProcessName(context.applicationContext.packageName)
            .build()

        WorkManager.initialize(context, config)
        return WorkManager.getInstance(context)
    }

    override fun dependencies(): MutableList<Class<out Initializer<*>>> {
        return Collections.emptyList()
    }

}
