package com.lantavia.antivirus

/**
 * Robolectric starts this in place of BDApplication (its name tells it to): the device's part of
 * starting the process runs first, then the app's own start, unchanged.
 */
open class TestBDApplication : BDApplication() {
    override fun onCreate() {
        TestDevice.boot(this)
        super.onCreate()
    }
}
