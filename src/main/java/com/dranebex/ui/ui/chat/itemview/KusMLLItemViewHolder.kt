/*
 * Binds one KusMLLChild option into a tappable row that shows its display name. Taps are forwarded
 * to MLLClickListener, and the trailing icon shows whether the option has child options beneath
 * it.
 */
package com.dranebex.ui.ui.chat.itemview

import android.view.LayoutInflater
import android.view.ViewGroup

import androidx.recyclerview.widget.RecyclerView

import com.dranebex.core.models.chat.KusMLLChild
import com.dranebex.ui.databinding.KusItemMllBinding
import com.dranebex.ui.utils.extensions.hide
import com.dranebex.ui.utils.extensions.show

internal class KusMLLItemViewHolder private constructor(
    val binding: KusItemMllBinding
) : RecyclerView.ViewHolder(binding.root) {
    fun bind(data: KusMLLChild, clickListener: MLLClickListener) {
        binding.apply {
            title.text = data.displayName
            // The listener captures this bind's data, so a recycled row reports the option it
            // currently shows.
            root.setOnClickListener { clickListener.mllClicked(data) }
            // Null and empty children both hide the icon; for example, children = [] hides it and
            // one child shows it.
            if (data.children.isNullOrEmpty()) {
                rightIcon.hide()
            } else rightIcon.show()
        }
    }

    companion object {
        fun from(parent: ViewGroup): KusMLLItemViewHolder {
            val layoutInflater = LayoutInflater.from(parent.context)
            val binding = KusItemMllBinding.inflate(
                layoutInflater,
                parent,
                false
            )
            return KusMLLItemViewHolder(binding)
        }
    }
}
