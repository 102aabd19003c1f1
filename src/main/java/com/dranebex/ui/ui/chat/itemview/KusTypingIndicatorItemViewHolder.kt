/*
 * Binds the agent typing row: it starts the dot animation and shows the typing user's avatar. Like
 * the other holders, it is created only through from.
 */
package com.dranebex.ui.ui.chat.itemview

import android.view.LayoutInflater
import android.view.ViewGroup

import androidx.recyclerview.widget.RecyclerView

import com.dranebex.core.models.chat.KusTypingIndicator
import com.dranebex.ui.databinding.KusItemAgentTypingBinding

internal class KusTypingIndicatorItemViewHolder private constructor(
    val binding: KusItemAgentTypingBinding
) : RecyclerView.ViewHolder(binding.root) {
    fun bind(data: KusTypingIndicator) {
        binding.apply {
            // The animation restarts each time the holder is bound, including when a recycled row
            // is rebound.
            dotIndicator.startAnimation()
            // When there is no user, null is passed for both name and URL, and setAvatarView
            // decides what to show.
            kusTypingAvatar.setAvatarView(
                data.user?.displayName, data.user?.avatarUrl
            )
        }
    }

    companion object {
        fun from(parent: ViewGroup): KusTypingIndicatorItemViewHolder {
            val layoutInflater = LayoutInflater.from(parent.context)
            val binding = KusItemAgentTypingBinding.inflate(
                layoutInflater,
                parent,
                false
            )
            return KusTypingIndicatorItemViewHolder(binding)
        }
    }
}
