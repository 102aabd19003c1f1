/*
 * Plugs conversation rows into the shared KusItemView adapter. It inflates the row layout and
 * passes binding to KusConversationItemViewHolder.bind together with the click listener. For list
 * diffing, rows are matched by conversation id.
 */
package com.dranebex.ui.ui.conversation

import android.view.LayoutInflater
import android.view.ViewGroup
import androidx.lifecycle.LifecycleOwner
import com.dranebex.ui.R
import com.dranebex.ui.adapters.KusItemView
import com.dranebex.ui.databinding.KusItemConversationBinding
import com.dranebex.ui.model.KusUIConversation

internal class KusConversationItemView(
    private val listener: KusConversationItemViewHolder.ConversationItemListener,
    private val lifecycleOwner: LifecycleOwner
) : KusItemView<KusUIConversation, KusConversationItemViewHolder>(KusUIConversation::class.java) {

    override val feedItemType: Int = R.layout.kus_item_conversation

    override fun createViewHolder(parent: ViewGroup) = KusConversationItemViewHolder(
        KusItemConversationBinding.inflate(LayoutInflater.from(parent.context), parent, false)
    )

    /**
     * All field setting happens in the holder, which assigns every field on each bind.
     */
    override fun bindViewHolder(model: KusUIConversation, viewHolder: KusConversationItemViewHolder) =
        viewHolder.bind(model, listener)

    /**
     * The same id means the same row, so a changed title, preview or unread count rebinds the
     * existing row instead of replacing it.
     */
    override fun areItemsTheSame(oldItem: KusUIConversation, newItem: KusUIConversation) =
        oldItem.id == newItem.id
}
