package com.lantavia.antivirus

import android.content.Context
import com.google.android.play.core.appupdate.AppUpdateManager
import com.google.android.play.core.appupdate.AppUpdateManagerFactory
import com.google.android.play.core.appupdate.testing.FakeAppUpdateManager
import org.robolectric.RuntimeEnvironment
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements

/**
 * Play's update service on the host: every AppUpdateManagerFactory.create hands out the same
 * FakeAppUpdateManager of Play's own library, which says "no update" until a test or the
 * launcher makes one available and drives its download.
 */
@Implements(AppUpdateManagerFactory::class)
class ShadowAppUpdateManagerFactory {
    companion object {
        private var fake: FakeAppUpdateManager? = null

        @JvmStatic
        @Implementation
        fun create(context: Context): AppUpdateManager = fake()

        @JvmStatic
        fun fake(): FakeAppUpdateManager =
            fake ?: FakeAppUpdateManager(RuntimeEnvironment.getApplication()).also { fake = it }

        /** A new service for each test (Robolectric keeps this object between tests). */
        @JvmStatic
        fun reset() {
            fake = null
        }
    }
}
