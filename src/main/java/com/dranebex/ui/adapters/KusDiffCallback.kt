/*
 * Hands each DiffUtil comparison to the binder registered for the old item's exact runtime class;
 * if no binder matches, both checks answer false.
 */
package com.dranebex.ui.adapters

import androidx.recyclerview.widget.DiffUtil
import androidx.recyclerview.widget.RecyclerView

internal class KusDiffCallback(
    private val viewBinders: Map<Class<out Any>, KusItemView<Any, RecyclerView.ViewHolder>>
) : DiffUtil.ItemCallback<Any>() {

    /**
     * The class check keeps a binder from ever being handed a new item of another class.
     */
    override fun areItemsTheSame(oldItem: Any, newItem: Any): Boolean =
        oldItem::class == newItem::class &&
            viewBinders[oldItem::class.java]?.areItemsTheSame(oldItem, newItem) == true

    /**
     * There is no class check here because DiffUtil asks this only for pairs where areItemsTheSame
     * returned true.
     */
    override fun areContentsTheSame(oldItem: Any, newItem: Any): Boolean =
        viewBinders[oldItem::class.java]?.areContentsTheSame(oldItem, newItem) == true
}
