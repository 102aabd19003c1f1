/*
 * Builds the navigation action from the conversation list to a conversation. It pairs the action
 * id with a Bundle holding the conversation id and the optional default message. Only the
 * companion function creates the action; the outer class has a private constructor and is never
 * instantiated.
 */
package com.dranebex.ui.ui.conversation

import android.os.Bundle
import androidx.navigation.NavDirections
import com.dranebex.ui.R

class KusConversationFragmentDirections private constructor() {
    private data class ActionOpenConversation(
        val conversationId: String?,
        val openNewConversationWithDefaultMessage: String?
    ) : NavDirections {
        override fun getActionId(): Int = R.id.action_open_conversation

        override fun getArguments(): Bundle {
            val result = Bundle()
            // Both keys are always written, even when null, so the destination finds the keys
            // present with null values.
            result.putString("conversationId", this.conversationId)
            result.putString("openNewConversationWithDefaultMessage", this.openNewConversationWithDefaultMessage)
            return result
        }
    }

    companion object {
        /**
         * Both parameters default to null, so a call with no arguments builds an action whose
         * Bundle holds two null strings.
         */
        fun actionOpenConversation(
            conversationId: String? = null,
            openNewConversationWithDefaultMessage: String? = null
        ): NavDirections = ActionOpenConversation(conversationId, openNewConversationWithDefaultMessage)
    }
}
