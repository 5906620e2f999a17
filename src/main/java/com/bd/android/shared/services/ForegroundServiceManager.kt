/*
 * Keeps a process-wide record of which Service classes are running as foreground services, and
 * answers whether one may be started and whether the app is in the foreground. Services register
 * and unregister themselves, by class or by instance, through the add and remove methods.
 * canStartForegroundService consults the same set, so the record is only as accurate as the
 * callers' paired add and remove calls. A CopyOnWriteArraySet lets several threads read and update
 * the set without locking, and adding the same class twice keeps a single entry.
 */
package com.bd.android.shared.services

import android.app.ActivityManager
import android.app.Service
import android.content.Context

import com.bd.android.shared.BDUtils

import java.util.concurrent.CopyOnWriteArraySet

/**
 * Utility class for managing foreground service state and lifecycle.
 */
object ForegroundServiceManager {

    private const val TAG = "ForegroundServiceManager"

    // Track running services to prevent redundant starts
    private val runningServiceClasses = CopyOnWriteArraySet<Class<out Service>>()

    /**
     * Record that a service has started as a foreground service
     * @param serviceClass the class of the running service
     */
    fun addRunningService(serviceClass: Class<out Service>) {
        runningServiceClasses.add(serviceClass)
    }

    /**
     * Check if a foreground service can be started, i.e. it is not already recorded as running
     * @param context the application context
     * @param serviceClass the class of the service to check
     * @return true if the service can be started as a foreground service
     */
    fun canStartForegroundService(context: Context, serviceClass: Class<out Service>): Boolean {
        if (isServiceRunning(serviceClass)) {
            BDUtils.logDebugDebug(TAG, "Cannot start service=${serviceClass.name}. Service is already running.")
            // Each refused start is also sent to BDUtils.reportToFirebase, with the service class
            // name in the message.
            BDUtils.reportToFirebase(Throwable("$TAG: cannot start foreground service, already running: ${serviceClass.name}"))

            return false
        }

        return true
    }

    /**
     * Check if the app is in the foreground
     * @param context the application context
     * @return true if the app's own process has foreground importance
     */
    fun isAppInForeground(context: Context): Boolean {
        val manager = context.getSystemService(Context.ACTIVITY_SERVICE) as? ActivityManager ?: return false
        val processes = manager.runningAppProcesses ?: return false

        val packageName = context.packageName
        // Only the process whose name equals the package name counts, and the first match decides;
        // processes with other names are skipped, and no match gives false.
        for (process in processes) {
            if (process.processName == packageName) {
                return process.importance == ActivityManager.RunningAppProcessInfo.IMPORTANCE_FOREGROUND
            }
        }

        return false
    }

    /**
     * Check if an instance of the specified service is already running
     * @param serviceClass the class of the service to check
     * @return true if the service is already running
     */
    fun isServiceRunning(serviceClass: Class<out Service>): Boolean {
        return runningServiceClasses.contains(serviceClass)
    }

    /**
     * Record that a service has stopped
     * @param serviceClass the class of the stopped service
     */
    fun removeRunningService(serviceClass: Class<out Service>) {
        runningServiceClasses.remove(serviceClass)
    }

    /**
     * Convenience method to add a running service using the instance
     */
    fun addRunningService(service: Service) {
        addRunningService(service.javaClass)
    }

    /**
     * Convenience method to remove a running service using the instance
     */
    fun removeRunningService(service: Service) {
        removeRunningService(service.javaClass)
    }
}
