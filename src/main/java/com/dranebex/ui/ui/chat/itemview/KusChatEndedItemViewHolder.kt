/*
 * Holds the list row shown when a chat ends. Its private constructor means from is the only way to
 * create it, and bind currently sets nothing on the view.
 */
package com.dranebex.ui.ui.chat.itemview

import android.view.LayoutInflater
import android.view.ViewGroup

import androidx.recyclerview.widget.RecyclerView

import com.dranebex.ui.databinding.KusItemChatEndedBinding
import com.dranebex.ui.model.KusUIChatEndedEvent

internal class KusChatEndedItemViewHolder private constructor(
    val binding: KusItemChatEndedBinding
) : RecyclerView.ViewHolder(binding.root) {
    fun bind(data: KusUIChatEndedEvent) {
    }

    companion object {
        fun from(parent: ViewGroup): KusChatEndedItemViewHolder {
            val layoutInflater = LayoutInflater.from(parent.context)
            // attachToParent is false because RecyclerView adds the row itself; parent is passed
            // only so the layout's params are resolved against it.
            val binding = KusItemChatEndedBinding.inflate(
                layoutInflater,
                parent,
                false
            )
            return KusChatEndedItemViewHolder(binding)
        }
    }
}
