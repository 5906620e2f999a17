/*
 * Turns Wi-Fi availability callbacks into a cold Flow of Booleans. The ConnectionManager strategy
 * is picked once per instance by API level. Each collector gets its own callback. The flow first
 * sends a snapshot from that strategy, then registers a Wi-Fi-only request. From then on it sends
 * true on onAvailable and false on onLost. When collection ends, awaitClose unregisters the
 * callback.
 */
package com.bd.android.shared.connectivity

import android.net.ConnectivityManager
import android.net.Network
import android.net.NetworkCapabilities
import android.net.NetworkRequest
import android.os.Build
import com.bd.android.shared.BDUtils
import kotlinx.coroutines.channels.awaitClose
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.callbackFlow

class NetworkMonitor(private val connectivityManager: ConnectivityManager) {

    private val connectionManager =
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) ConnectionManager(BaseConnection())
        else ConnectionManager(DeprecatedConnection())


    val isConnected: Flow<Boolean> = callbackFlow {
        val callback = object : ConnectivityManager.NetworkCallback() {
            override fun onAvailable(network: Network) {
                super.onAvailable(network)
                BDUtils.logDebugDebug("NetworkMonitor", "onAvailable emit")
                // trySend never suspends the callback thread; if the flow's buffer is full, the
                // value is dropped.
                trySend(true)
            }

            // Every lost matching network sends false, even if another Wi-Fi network is still
            // available.
            override fun onLost(network: Network) {
                trySend(false)
                BDUtils.logDebugDebug("NetworkMonitor", "onLost emit")
                super.onLost(network)
            }
        }

        val networkRequest = NetworkRequest.Builder()
            .addTransportType(NetworkCapabilities.TRANSPORT_WIFI)
            .build()


        // The snapshot goes out before registration, so a collector gets a value even if no
        // callback fires; the callbacks may then repeat it.
        trySend(connectionManager.isConnected(connectivityManager))
        connectivityManager.registerNetworkCallback(networkRequest, callback)

        awaitClose {
            BDUtils.logDebugDebug("NetworkMonitor", "awaitClose called")
            connectivityManager.unregisterNetworkCallback(callback)
        }
    }
}
