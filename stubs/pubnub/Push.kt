// Stand-in for PubNub's Kotlin client API (push registration results), replaced by an in-process hub.
package com.pubnub.api.models.consumer.push

class PNPushAddChannelResult

class PNPushRemoveChannelResult

class PNPushRemoveAllChannelsResult
