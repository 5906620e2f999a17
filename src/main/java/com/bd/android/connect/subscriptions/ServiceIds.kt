package com.bd.android.connect.subscriptions

/**
 * The Connect service a subscription check asks about when the caller names none; empty means
 * the server's default.
 */
object ServiceIds {
    var defaultServiceId: String = ""

    fun reset() {
        defaultServiceId = ""
    }
}
