package com.dranebex.ui.utils

/**
 * Connectivity as the UI sees it; because the class is sealed, a when over it needs only these two
 * cases.
 */
sealed class KusNetworkState {
    object Connected : KusNetworkState()
    object Disconnected : KusNetworkState()
}
