/*
 * Binds a deflection chat message into one list row. The row shows the message text, follow-up
 * text and agent avatar, then a nested list of suggested articles. Taps on those articles reach
 * the KbDeflectClickListener handed to bind.
 */
package com.dranebex.ui.ui.chat.itemview

import android.view.LayoutInflater
import android.view.ViewGroup

import androidx.recyclerview.widget.RecyclerView

import com.dranebex.ui.adapters.KusAdapter
import com.dranebex.ui.databinding.KusItemKbDeflectBinding
import com.dranebex.ui.model.KusUIChatMessage

internal class KusKbDeflectItemViewHolder private constructor(
    val binding: KusItemKbDeflectBinding
) : RecyclerView.ViewHolder(binding.root) {
    fun bind(
        data: KusUIChatMessage.KbDeflectChatMessage,
        clickListener: KbDeflectClickListener
    ) {
        binding.apply {
            tvMessage.text = data.message
            tvFollowup.text = data.followupText
            // The avatar is updated only when the message carries a user, using that user's
            // display name and avatar URL.
            data.user?.let {
                binding.agentAvatar.setAvatarView(
                    it.displayName, it.avatarUrl
                )
            }
            // A new adapter is built on every bind, so each rebind replaces the nested list
            // instead of reusing the previous one, and article rows forward taps to clickListener.
            val adapter = KusAdapter.createInstance(KbDeflectArticleItemView(clickListener))
            rvArticles.adapter = adapter
            adapter.submitList(data.articles)
        }
    }

    companion object {
        fun from(parent: ViewGroup): KusKbDeflectItemViewHolder {
            val layoutInflater = LayoutInflater.from(parent.context)
            val binding = KusItemKbDeflectBinding.inflate(
                layoutInflater,
                parent,
                false
            )
            return KusKbDeflectItemViewHolder(binding)
        }
    }
}
