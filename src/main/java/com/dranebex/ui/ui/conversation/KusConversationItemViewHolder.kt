/*
 * Fills one conversation row with the avatar, title, preview line, time and unread badge, plus a
 * tap that reports the conversation to the listener. Every field is assigned on each bind, so a
 * recycled row keeps nothing from its previous conversation.
 */
package com.dranebex.ui.ui.conversation

import androidx.recyclerview.widget.RecyclerView
import com.dranebex.core.models.chat.AttachmentPreview
import com.dranebex.core.models.chat.TextPreview
import com.dranebex.ui.R
import com.dranebex.ui.databinding.KusItemConversationBinding
import com.dranebex.ui.model.KusUIConversation
import com.dranebex.ui.utils.extensions.remove
import com.dranebex.ui.utils.extensions.show

internal class KusConversationItemViewHolder(
    private val binding: KusItemConversationBinding
) : RecyclerView.ViewHolder(binding.root) {

    interface ConversationItemListener {
        fun onClick(conversation: KusUIConversation)
    }

    fun bind(conversation: KusUIConversation, listener: ConversationItemListener) {
        // The avatar's letter comes from the conversation title, not from the user's name. The
        // picture comes from the user, if there is one.
        binding.avatar.setAvatarView(conversation.title, conversation.user?.avatarUrl)
        binding.tvTitle.text = conversation.title
        // A text preview shows its text and an attachment preview shows a fixed string. Any other
        // preview type, or null, clears the line.
        binding.tvPreview.text = when (val preview = conversation.preview) {
            is TextPreview -> preview.text
            is AttachmentPreview -> binding.root.context.getString(R.string.kus_attachment_preview)
            else -> null
        }
        binding.tvTime.text = conversation.formattedTimestamp
        // The badge appears only for positive counts; for example, 3 shows "3". Zero or less
        // removes it.
        if (conversation.unreadCount > 0) {
            binding.tvUnreadCount.text = conversation.unreadCount.toString()
            binding.tvUnreadCount.show()
        } else {
            binding.tvUnreadCount.remove()
        }
        binding.root.setOnClickListener { listener.onClick(conversation) }
    }
}
