// Stand-in for PubNub's Kotlin client API (status, paging and publish result), replaced by an in-process hub.
package com.pubnub.api.models.consumer

import com.pubnub.api.PubNubException
import com.pubnub.api.enums.PNStatusCategory

/**
 * Holds fewer fields than PubNub's PNStatus, such as operation.
 */
data class PNStatus(
    val category: PNStatusCategory,
    val error: Boolean,
    val statusCode: Int,
    val exception: PubNubException? = null,
    val affectedChannels: List<String> = emptyList(),
    val affectedChannelGroups: List<String> = emptyList(),
)

data class PNBoundedPage(
    val start: Long? = null,
    val end: Long? = null,
    val limit: Int? = null,
)

data class PNPublishResult(val timetoken: Long)
