// Stand-in for PubNub's Kotlin client API (message actions), replaced by an in-process hub.
package com.pubnub.api.models.consumer.message_actions

open class PNMessageAction(
    val type: String,
    val value: String,
    val messageTimetoken: Long,
) {
    var uuid: String? = null
    var actionTimetoken: Long? = null
}

class PNAddMessageActionResult(action: PNMessageAction) : PNMessageAction(action.type, action.value, action.messageTimetoken) {
    init {
        uuid = action.uuid
        actionTimetoken = action.actionTimetoken
    }
}
