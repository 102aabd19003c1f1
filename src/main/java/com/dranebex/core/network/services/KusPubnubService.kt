package com.dranebex.core.network.services

/**
 * UUID used for system-originated PubNub identity.
 */
internal const val KUS_PUBNUB_SYSTEM_UUID = "system"
