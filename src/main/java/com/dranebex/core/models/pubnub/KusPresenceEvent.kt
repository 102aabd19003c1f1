package com.dranebex.core.models.pubnub

/**
 * Whether the app is in the foreground (online) or not, as sent to the presence channel.
 */
enum class KusPresenceEvent {
    ONLINE,
    OFFLINE
}
