/*
 * Holds a body and a KusMLLTree of actions as the MLL template kind, exposing both through the
 * base accessors.
 */
package com.dranebex.core.models.chat

import com.squareup.moshi.JsonClass

@JsonClass(generateAdapter = true)
data class KusMLLMessageTemplate(
    val body: String,
    val actions: KusMLLTree
) : KusMessageTemplate(KusMessageTemplateType.MLL.value) {

    override fun getMessageActions(): Any? = actions

    override fun getMessageBody(): String = body

}
