/*
 * Declares four click callbacks: two receive the chosen child or action along with its
 * KusQuickReply, and two receive only the action.
 */
package com.dranebex.ui.model

import com.dranebex.core.models.chat.KusKObjectAction
import com.dranebex.core.models.chat.KusMLLChild
import com.dranebex.core.models.chat.KusMessageAction

interface QuickReplyClickListener {
    fun mllChipSelected(action: KusMLLChild, data: KusQuickReply)
    fun kbChipSelected(action: KusMessageAction, data: KusQuickReply)
    fun chipSelected(action: KusMessageAction)
    fun kObjectActionSelected(action: KusKObjectAction)
}
