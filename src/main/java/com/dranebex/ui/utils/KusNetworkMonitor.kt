/*
 * One LiveData per monitor follows connectivity by registering a callback for internet-capable
 * networks while it has observers. A gained network posts Connected directly, and a lost one
 * re-reads the active network.
 */
package com.dranebex.ui.utils

import android.content.Context
import android.net.ConnectivityManager
import android.net.Network
import android.net.NetworkCapabilities
import android.net.NetworkRequest
import androidx.lifecycle.LiveData

/**
 * Connectivity as LiveData: the current state when the first observer comes, then each network
 * gained or lost while observed.
 */
class KusNetworkMonitor(context: Context) {

    private val connectivityManager =
        context.applicationContext.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager

    @Suppress("DEPRECATION")
    private fun currentState(): KusNetworkState =
        if (connectivityManager.activeNetworkInfo?.isConnected == true) {
            KusNetworkState.Connected
        } else {
            KusNetworkState.Disconnected
        }

    private val networkState = object : LiveData<KusNetworkState>() {
        private val callback = object : ConnectivityManager.NetworkCallback() {
            // postValue is used because network callbacks arrive off the main thread.
            override fun onAvailable(network: Network) = postValue(KusNetworkState.Connected)
            // Losing one network need not mean offline: after losing Wi-Fi while mobile data stays
            // up, currentState still reports Connected.
            override fun onLost(network: Network) = postValue(currentState())
        }

        override fun onActive() {
            // Set synchronously so a new observer gets a state before any callback fires.
            value = currentState()
            connectivityManager.registerNetworkCallback(
                NetworkRequest.Builder().addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET).build(),
                callback
            )
        }

        override fun onInactive() {
            // LiveData alternates onActive and onInactive, so each registration is undone once and
            // the callback is never registered twice.
            connectivityManager.unregisterNetworkCallback(callback)
        }
    }

    fun observeNetworkState(): LiveData<KusNetworkState> = networkState
}
