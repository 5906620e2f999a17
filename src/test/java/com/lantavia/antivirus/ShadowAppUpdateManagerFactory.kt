package com.lantavia.antivirus

import android.app.Activity
import android.content.Context
import com.google.android.play.core.appupdate.AppUpdateManager
import com.google.android.play.core.appupdate.AppUpdateManagerFactory
import com.google.android.play.core.appupdate.testing.FakeAppUpdateManager
import org.robolectric.RuntimeEnvironment
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import java.lang.reflect.InvocationTargetException
import java.lang.reflect.Proxy

/**
 * Play's update service on the host: every AppUpdateManagerFactory.create hands out the same
 * FakeAppUpdateManager of Play's own library, which says "no update" until a test or the
 * launcher makes one available and drives its download. The update flow the app starts is kept
 * (flow) for the launcher to answer as Play's screen does.
 */
@Implements(AppUpdateManagerFactory::class)
class ShadowAppUpdateManagerFactory {
    companion object {
        private var fake: FakeAppUpdateManager? = null

        /** The update flow the app started last (Play's screen): the activity and request code it answers to. */
        @JvmStatic
        var flow: Pair<Activity, Int>? = null

        @JvmStatic
        @Implementation
        fun create(context: Context): AppUpdateManager =
            Proxy.newProxyInstance(AppUpdateManager::class.java.classLoader, arrayOf(AppUpdateManager::class.java)) { _, method, args ->
                val result = try { method.invoke(fake(), *args.orEmpty()) } catch (e: InvocationTargetException) { throw e.cause!! }
                if (method.name == "startUpdateFlowForResult" && result == true) args.firstOrNull { it is Activity }?.let { flow = it as Activity to args.last() as Int }
                result
            } as AppUpdateManager

        @JvmStatic
        fun fake(): FakeAppUpdateManager =
            fake ?: FakeAppUpdateManager(RuntimeEnvironment.getApplication()).also { fake = it }

        /** A new service for each test (Robolectric keeps this object between tests). */
        @JvmStatic
        fun reset() {
            fake = null
            flow = null
        }
    }
}
