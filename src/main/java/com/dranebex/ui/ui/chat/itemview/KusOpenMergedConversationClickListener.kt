package com.dranebex.ui.ui.chat.itemview

/**
 * Receives the id of the merged conversation the user chose to open.
 */
internal interface KusOpenMergedConversationClickListener {
    fun openMergedConversation(conversationId: String)
}
