/*
 * The Wi-Fi check below Android 6.0 (API 23): the per-type Wi-Fi NetworkInfo is connected.
 */
package com.bd.android.shared.connectivity

import android.net.ConnectivityManager

class DeprecatedConnection : BaseConnection() {
    @Suppress("DEPRECATION")
    override fun isConnected(connectivityManager: ConnectivityManager): Boolean =
        connectivityManager.getNetworkInfo(ConnectivityManager.TYPE_WIFI)?.isConnected ?: false
}
