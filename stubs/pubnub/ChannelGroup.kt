// Stand-in for PubNub's Kotlin client API (channel-group listing result), replaced by an in-process hub.
package com.pubnub.api.models.consumer.channel_group

data class PNChannelGroupsAllChannelsResult(val channels: List<String>)
