/*
 * Binds the empty-chat view, which holds a single button for creating a conversation.
 */
package com.dranebex.ui.databinding

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.LinearLayout
import com.google.android.material.button.MaterialButton
import com.dranebex.ui.R

class KusEmptyChatViewBinding private constructor(
    val root: LinearLayout,
    val btnCreateConversation: MaterialButton,
) {
    companion object {
        fun inflate(inflater: LayoutInflater, parent: ViewGroup?, attachToParent: Boolean): KusEmptyChatViewBinding {
            val root = inflater.inflate(R.layout.kus_empty_chat_view, parent, false)
            if (attachToParent) parent?.addView(root)
            return bind(root)
        }

        /**
         * KusFragmentConversationBinding.bind calls this on its included empty_chat_view without a
         * null check, so that view must exist and have a LinearLayout root.
         */
        fun bind(root: View) = KusEmptyChatViewBinding(
            root as LinearLayout,
            root.findViewById(R.id.btn_create_conversation),
        )
    }
}
