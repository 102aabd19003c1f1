/*
 * Renders a list of mixed model objects by sending each item to a KusItemView binder chosen by the
 * item's runtime class. createInstance builds the binders once. View types come from each binder's
 * feedItemType, and every RecyclerView callback looks the binder up again from that type.
 */
package com.dranebex.ui.adapters

import android.view.ViewGroup
import androidx.recyclerview.widget.ListAdapter
import androidx.recyclerview.widget.RecyclerView

typealias KusItemBinder = KusItemView<Any, RecyclerView.ViewHolder>

typealias KusItemClass = Class<out Any>

internal class KusAdapter private constructor(
    private val viewBinders: Map<KusItemClass, KusItemBinder>
) : ListAdapter<Any, RecyclerView.ViewHolder>(KusDiffCallback(viewBinders)) {

    // Reverse lookup from view type to binder; if two binders share a feedItemType, toMap keeps
    // the last one.
    private val viewTypeToBinders: Map<Int, KusItemBinder> =
        viewBinders.map { it.value.feedItemType to it.value }.toMap()

    private fun getViewBinder(viewType: Int): KusItemBinder = viewTypeToBinders.getValue(viewType)

    // Matches the exact runtime class, so a subclass of a registered model class is not found and
    // getValue throws NoSuchElementException.
    override fun getItemViewType(position: Int) = viewBinders.getValue(getItem(position)::class.java).feedItemType

    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
        getViewBinder(getItemViewType(position)).bindViewHolder(getItem(position), holder)
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder =
        getViewBinder(viewType).createViewHolder(parent)

    override fun onViewDetachedFromWindow(holder: RecyclerView.ViewHolder) {
        // The binder's hook runs first, then the base class handles the holder.
        getViewBinder(holder.itemViewType).onViewDetachedFromWindow(holder)
        super.onViewDetachedFromWindow(holder)
    }

    override fun onViewRecycled(holder: RecyclerView.ViewHolder) {
        getViewBinder(holder.itemViewType).onViewRecycled(holder)
        super.onViewRecycled(holder)
    }

    companion object {
        @Suppress("UNCHECKED_CAST")
        fun createInstance(vararg itemBinder: Any): KusAdapter {
            val binders = mutableMapOf<KusItemClass, KusItemBinder>()
            // Arguments that are not KusItemView are skipped without error, and a second binder
            // for the same modelClass replaces the first.
            itemBinder.forEach {
                if (it is KusItemView<*, *>) {
                    it as KusItemBinder
                    binders[it.modelClass] = it
                }
            }
            return KusAdapter(binders)
        }
    }
}
