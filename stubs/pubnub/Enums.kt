// Stand-in for the enums of PubNub's Kotlin client API (6.x shape), replaced by an in-process hub.
package com.pubnub.api.enums

/**
 * Far fewer than PubNub's categories; no disconnect or reconnect status exists here.
 */
enum class PNStatusCategory {
    PNAcknowledgmentCategory,
    PNConnectedCategory,
    PNAccessDeniedCategory,
    PNBadRequestCategory,
    PNTimeoutCategory,
    PNUnknownCategory,
}

enum class PNPushType {
    FCM,
}

enum class PNLogVerbosity {
    NONE,
    BODY,
}

enum class PNReconnectionPolicy {
    NONE,
    LINEAR,
}
