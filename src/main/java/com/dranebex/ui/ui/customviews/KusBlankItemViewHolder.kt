/*
 * Supplies a RecyclerView row for the blank item layout. Its bind method reads nothing from the
 * model.
 */
package com.dranebex.ui.ui.customviews

import android.view.LayoutInflater
import android.view.ViewGroup
import androidx.recyclerview.widget.RecyclerView
import com.dranebex.ui.databinding.KusItemBlankBinding

internal class KusBlankItemViewHolder private constructor(val binding: KusItemBlankBinding) :
    RecyclerView.ViewHolder(binding.root) {

    fun bind(model: KusBlankItem) {

    }

    companion object {
        /**
         * Passes the parent so the root's layout params are resolved, with attachToParent false
         * because RecyclerView attaches the row itself.
         */
        fun from(parent: ViewGroup): KusBlankItemViewHolder {
            val layoutInflater = LayoutInflater.from(parent.context)
            val binding = KusItemBlankBinding.inflate(layoutInflater, parent, false)
            return KusBlankItemViewHolder(binding)
        }
    }
}
