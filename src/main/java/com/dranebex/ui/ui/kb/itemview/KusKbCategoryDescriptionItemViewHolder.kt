/*
 * Shows a knowledge base category's description in a RecyclerView row; the companion factory
 * inflates and wraps the layout, then bind fills the text.
 */
package com.dranebex.ui.ui.kb.itemview

import android.view.LayoutInflater
import android.view.ViewGroup
import androidx.recyclerview.widget.RecyclerView
import com.dranebex.ui.databinding.KusItemKbCategoryDescriptionBinding

internal class KusKbCategoryDescriptionItemViewHolder private constructor(
    val binding: KusItemKbCategoryDescriptionBinding,
) : RecyclerView.ViewHolder(binding.root) {

    fun bind(data: KusKbCategoryDescription) {
        // Surrounding whitespace is trimmed so it does not pad the row.
        binding.description.text = data.description.trim()
    }

    companion object {

        fun from(parent: ViewGroup): KusKbCategoryDescriptionItemViewHolder {
            val inflater = LayoutInflater.from(parent.context)
            // attachToRoot is false because RecyclerView attaches the row view itself.
            val binding = KusItemKbCategoryDescriptionBinding.inflate(inflater, parent, false)
            return KusKbCategoryDescriptionItemViewHolder(binding)
        }
    }
}
