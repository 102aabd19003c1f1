package com.dranebex.ui.adapters

import android.view.ViewGroup
import androidx.recyclerview.widget.DiffUtil
import androidx.recyclerview.widget.RecyclerView

/**
 * Creates and binds the rows of one model class; the adapters pick the binder by the item's exact
 * runtime class and tell view types apart by feedItemType.
 */
abstract class KusItemView<M : Any, VH : RecyclerView.ViewHolder>(
    val modelClass: Class<out M>
) : DiffUtil.ItemCallback<M>() {

    /**
     * Must be unique among the binders registered in one adapter.
     */
    abstract val feedItemType: Int

    abstract fun createViewHolder(parent: ViewGroup): VH

    abstract fun bindViewHolder(model: M, viewHolder: VH)

    open fun onViewDetachedFromWindow(viewHolder: VH) = Unit

    open fun onViewRecycled(viewHolder: VH) = Unit

    /**
     * By default identity is equality, so a model whose content changed counts as a new item
     * rather than an updated one.
     */
    override fun areItemsTheSame(oldItem: M, newItem: M): Boolean = oldItem == newItem

    override fun areContentsTheSame(oldItem: M, newItem: M): Boolean = oldItem == newItem
}
