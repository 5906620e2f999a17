/*
 * Answers whether a Wi-Fi network is connected now, through the connection strategy it is given
 * for the device's API level.
 */
package com.bd.android.shared.connectivity

import android.net.ConnectivityManager

class ConnectionManager(private val connection: BaseConnection) {
    fun isConnected(connectivityManager: ConnectivityManager): Boolean = connection.isConnected(connectivityManager)
}
