// Stand-in for PubNub's Kotlin client API (the listener type), replaced by an in-process hub.
package com.pubnub.api.callbacks

import com.pubnub.api.PubNub
import com.pubnub.api.models.consumer.PNStatus
import com.pubnub.api.models.consumer.pubsub.PNMessageResult
import com.pubnub.api.models.consumer.pubsub.PNSignalResult

/**
 * No presence callback here; PubNub's has one.
 */
abstract class SubscribeCallback {
    abstract fun status(pubnub: PubNub, pnStatus: PNStatus)

    open fun message(pubnub: PubNub, pnMessageResult: PNMessageResult) {}

    open fun signal(pubnub: PubNub, pnSignalResult: PNSignalResult) {}
}
