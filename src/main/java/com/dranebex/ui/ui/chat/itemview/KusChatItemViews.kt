/*
 * Declares adapter item views for chat rows. Each one links a model class to a layout resource id
 * used as feedItemType, creates a view holder from a parent and binds a model into it. Most of
 * them delegate to a holder's from and bind; the KB article and merged-conversation views build
 * their holders from binding classes here and set click listeners in bindViewHolder. Listeners are
 * passed in at construction and shared by all rows the view binds.
 */
package com.dranebex.ui.ui.chat.itemview

import android.view.LayoutInflater
import android.view.ViewGroup
import androidx.recyclerview.widget.RecyclerView
import com.dranebex.core.models.chat.KusMLLChild
import com.dranebex.core.models.chat.KusTypingIndicator
import com.dranebex.core.models.kb.KusKbArticle
import com.dranebex.ui.R
import com.dranebex.ui.adapters.KusItemView
import com.dranebex.ui.databinding.KusItemKbDeflectArticleBinding
import com.dranebex.ui.databinding.KusItemMergedConversationBinding
import com.dranebex.ui.model.KusUIChatEndedEvent
import com.dranebex.ui.model.KusUIChatMessage

/**
 * Matches KusTypingIndicator models, the type the chat fragment appends when typingIndicator is
 * set.
 */
internal class KusTypingIndicatorItemView :
    KusItemView<KusTypingIndicator, KusTypingIndicatorItemViewHolder>(KusTypingIndicator::class.java) {
    override val feedItemType = R.layout.kus_item_agent_typing
    override fun createViewHolder(parent: ViewGroup) = KusTypingIndicatorItemViewHolder.from(parent)
    override fun bindViewHolder(model: KusTypingIndicator, viewHolder: KusTypingIndicatorItemViewHolder) =
        viewHolder.bind(model)
}

/**
 * Matches KusUIChatEndedEvent, which the fragment adds once when the conversation is closed.
 */
internal class KusChatEndedItemView :
    KusItemView<KusUIChatEndedEvent, KusChatEndedItemViewHolder>(KusUIChatEndedEvent::class.java) {
    override val feedItemType = R.layout.kus_item_chat_ended
    override fun createViewHolder(parent: ViewGroup) = KusChatEndedItemViewHolder.from(parent)
    override fun bindViewHolder(model: KusUIChatEndedEvent, viewHolder: KusChatEndedItemViewHolder) =
        viewHolder.bind(model)
}

/**
 * Binds KB deflect messages, passing the click listener down so that article taps inside the
 * message can reach the fragment.
 */
internal class KusKbDeflectItemView(private val clickListener: KbDeflectClickListener) :
    KusItemView<KusUIChatMessage.KbDeflectChatMessage, KusKbDeflectItemViewHolder>(
        KusUIChatMessage.KbDeflectChatMessage::class.java
    ) {
    override val feedItemType = R.layout.kus_item_kb_deflect
    override fun createViewHolder(parent: ViewGroup) = KusKbDeflectItemViewHolder.from(parent)
    override fun bindViewHolder(model: KusUIChatMessage.KbDeflectChatMessage, viewHolder: KusKbDeflectItemViewHolder) =
        viewHolder.bind(model, clickListener)
}

/**
 * MLL child rows use the kus_item_mll layout, and clicks go through the listener given to bind.
 */
internal class KusMLLItemView(private val clickListener: MLLClickListener) :
    KusItemView<KusMLLChild, KusMLLItemViewHolder>(KusMLLChild::class.java) {
    override val feedItemType = R.layout.kus_item_mll
    override fun createViewHolder(parent: ViewGroup) = KusMLLItemViewHolder.from(parent)
    override fun bindViewHolder(model: KusMLLChild, viewHolder: KusMLLItemViewHolder) =
        viewHolder.bind(model, clickListener)
}

/**
 * Exposes the binding so bindViewHolder can reach the title and root without looking up views
 * again.
 */
internal class KbDeflectArticleItemViewHolder(val binding: KusItemKbDeflectArticleBinding) :
    RecyclerView.ViewHolder(binding.root)

internal class KbDeflectArticleItemView(private val clickListener: KbDeflectClickListener) :
    KusItemView<KusKbArticle, KbDeflectArticleItemViewHolder>(KusKbArticle::class.java) {
    override val feedItemType = R.layout.kus_item_kb_deflect_article
    /**
     * Inflated with the parent for layout params and left unattached, as the RecyclerView
     * requires.
     */
    override fun createViewHolder(parent: ViewGroup) = KbDeflectArticleItemViewHolder(
        KusItemKbDeflectArticleBinding.inflate(LayoutInflater.from(parent.context), parent, false)
    )

    override fun bindViewHolder(model: KusKbArticle, viewHolder: KbDeflectArticleItemViewHolder) {
        // Each bind replaces the title and the listener, so a recycled holder reports the article
        // it shows now.
        viewHolder.binding.title.text = model.title
        viewHolder.binding.root.setOnClickListener { clickListener.kbDeflectArticleClicked(model) }
    }
}

/**
 * The row that links a merged conversation to the one it was merged into.
 */
internal data class KusMergedConversation(val conversationId: String)

/**
 * Keeps the binding so that bind can reach openMerged directly.
 */
internal class KusMergedConversationItemViewHolder(val binding: KusItemMergedConversationBinding) :
    RecyclerView.ViewHolder(binding.root)

internal class KusMergedConversationItemView(private val listener: KusOpenMergedConversationClickListener) :
    KusItemView<KusMergedConversation, KusMergedConversationItemViewHolder>(KusMergedConversation::class.java) {
    override val feedItemType = R.layout.kus_item_merged_conversation
    override fun createViewHolder(parent: ViewGroup) = KusMergedConversationItemViewHolder(
        KusItemMergedConversationBinding.inflate(LayoutInflater.from(parent.context), parent, false)
    )

    /**
     * Only the click target is bound, and any visible text comes from the layout; the click passes
     * the stored conversation id to the listener.
     */
    override fun bindViewHolder(model: KusMergedConversation, viewHolder: KusMergedConversationItemViewHolder) =
        viewHolder.binding.openMerged.setOnClickListener { listener.openMergedConversation(model.conversationId) }
}
