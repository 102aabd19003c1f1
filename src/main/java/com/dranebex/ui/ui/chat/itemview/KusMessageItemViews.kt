/*
 * Binds chat message rows in a RecyclerView, with one item view for messages the user sent and one
 * for messages from others. Both pass the shared content to bindContent, which chooses between
 * image and text, loads images with Glide and fills in the timestamp. The self view adds a failed
 * marker, and tapping that row calls onRetry. The agent view shows the sender's avatar and name
 * when sentByUser is set. Holders are reused, so each bind sets every view's visibility and
 * listener on both branches and no state carries over from an earlier row.
 */
package com.dranebex.ui.ui.chat.itemview

import android.view.LayoutInflater
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.bumptech.glide.Glide
import com.dranebex.core.models.chat.KusChatAttachment
import com.dranebex.ui.R
import com.dranebex.ui.adapters.KusItemView
import com.dranebex.ui.databinding.KusItemAgentMessageBinding
import com.dranebex.ui.databinding.KusItemSelfMessageBinding
import com.dranebex.ui.model.KusUIChatMessage
import com.dranebex.ui.model.KusUIChatMessageState
import com.dranebex.ui.model.KusUiChatMessageType
import com.dranebex.ui.utils.extensions.messageTimeStampText
import com.dranebex.ui.utils.extensions.hide
import com.dranebex.ui.utils.extensions.remove
import com.dranebex.ui.utils.extensions.show

/**
 * Shows a message's text, or its image (an image link or an image attachment, tap to enlarge), or
 * the name of an attached file.
 */
private fun bindContent(
    type: KusUiChatMessageType,
    message: String?,
    attachment: KusChatAttachment?,
    createdAt: Long?,
    text: TextView,
    image: ImageView,
    time: TextView,
    onImage: (String) -> Unit
) {
    // An IMAGE_LINK message uses its own text as the URL. Otherwise an attachment whose content
    // type starts with "image" uses its link. Any other attachment, for example contentType
    // "application/pdf", gives null and is shown by name instead.
    val imageUrl = when {
        type == KusUiChatMessageType.IMAGE_LINK -> message
        attachment?.contentType?.startsWith("image") == true -> attachment.link
        else -> null
    }
    if (imageUrl != null) {
        text.remove()
        image.show()
        Glide.with(image).load(imageUrl).placeholder(R.drawable.ic_kus_image_placeholder).into(image)
        // The tap hands over the resolved URL, so the receiver knows which image was tapped.
        image.setOnClickListener { onImage(imageUrl) }
    } else {
        image.remove()
        text.show()
        // The attachment's name takes precedence over the message text. With neither, the text
        // view is left empty.
        text.text = attachment?.name ?: message
    }
    // Both branches set visibility because a reused holder may still show the previous row's
    // timestamp state.
    if (createdAt == null) {
        time.remove()
    } else {
        time.show()
        time.text = createdAt.messageTimeStampText(time.context)
    }
}

internal class KusSelfMessageItemViewHolder(val binding: KusItemSelfMessageBinding) :
    RecyclerView.ViewHolder(binding.root)

internal class KusSelfMessageItemView(
    private val onRetry: (KusUIChatMessage.SelfChatMessage) -> Unit,
    private val onImage: (String) -> Unit
) : KusItemView<KusUIChatMessage.SelfChatMessage, KusSelfMessageItemViewHolder>(
    KusUIChatMessage.SelfChatMessage::class.java
) {
    override val feedItemType = R.layout.kus_item_self_message

    override fun createViewHolder(parent: ViewGroup) = KusSelfMessageItemViewHolder(
        KusItemSelfMessageBinding.inflate(LayoutInflater.from(parent.context), parent, false)
    )

    override fun bindViewHolder(model: KusUIChatMessage.SelfChatMessage, viewHolder: KusSelfMessageItemViewHolder) {
        viewHolder.binding.apply {
            bindContent(model.type, model.message, model.attachment, model.createdAt, tvMessage, ivImage, tvTime, onImage)
            // Only FAILED rows react to taps, and tapping anywhere on the row resends that model
            // through onRetry.
            if (model.state == KusUIChatMessageState.FAILED) {
                tvFailed.show()
                root.setOnClickListener { onRetry(model) }
            } else {
                tvFailed.remove()
                // Clearing the listener stops a recycled holder from retrying a message that has
                // not failed.
                root.setOnClickListener(null)
            }
        }
    }

    /**
     * Rows are matched by id, so a message that moves from FAILED to another state keeps its row
     * and is rebound in place.
     */
    override fun areItemsTheSame(
        oldItem: KusUIChatMessage.SelfChatMessage,
        newItem: KusUIChatMessage.SelfChatMessage
    ) = oldItem.id == newItem.id
}

internal class KusAgentMessageItemViewHolder(val binding: KusItemAgentMessageBinding) :
    RecyclerView.ViewHolder(binding.root)

internal class KusAgentMessageItemView(
    private val onImage: (String) -> Unit
) : KusItemView<KusUIChatMessage.OtherChatMessage, KusAgentMessageItemViewHolder>(
    KusUIChatMessage.OtherChatMessage::class.java
) {
    override val feedItemType = R.layout.kus_item_agent_message

    override fun createViewHolder(parent: ViewGroup) = KusAgentMessageItemViewHolder(
        KusItemAgentMessageBinding.inflate(LayoutInflater.from(parent.context), parent, false)
    )

    override fun bindViewHolder(model: KusUIChatMessage.OtherChatMessage, viewHolder: KusAgentMessageItemViewHolder) {
        viewHolder.binding.apply {
            bindContent(model.type, model.message, model.attachment, model.createdAt, tvMessage, ivImage, tvTime, onImage)
            val user = model.sentByUser
            // With no sender, both the avatar and the name are reset, so a recycled holder does
            // not show the previous sender.
            if (user == null) {
                agentAvatar.hide()
                tvAgentName.remove()
            } else {
                agentAvatar.show()
                agentAvatar.setAvatarView(user.displayName, user.avatarUrl)
                tvAgentName.show()
                tvAgentName.text = user.displayName
            }
        }
    }

    override fun areItemsTheSame(
        oldItem: KusUIChatMessage.OtherChatMessage,
        newItem: KusUIChatMessage.OtherChatMessage
    ) = oldItem.id == newItem.id
}
