package com.dranebex.ui.activities

import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleObserver
import androidx.lifecycle.OnLifecycleEvent
import com.dranebex.core.models.pubnub.KusPresenceEvent
import com.dranebex.core.providers.KusChatProvider

// Keep an eye on lifecycle activity
internal class KusActivityDetector(val chatProvider: KusChatProvider) : LifecycleObserver {
    // Detect if the app went in background
    @OnLifecycleEvent(Lifecycle.Event.ON_STOP)
    fun offlineDetector() {
        // ON_STOP reports OFFLINE; what this covers depends on whose lifecycle the observer is
        // added to.
        chatProvider.sendPresenceActivity(KusPresenceEvent.OFFLINE)
    }

    // Detect if the app went in foreground
    @OnLifecycleEvent(Lifecycle.Event.ON_START)
    fun onlineDetector() {
        // ON_START reports ONLINE, pairing with the OFFLINE sent on stop.
        chatProvider.sendPresenceActivity(KusPresenceEvent.ONLINE)
    }
}
