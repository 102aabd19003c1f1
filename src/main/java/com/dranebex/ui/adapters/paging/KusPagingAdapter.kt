/*
 * Uses the same class-to-binder routing as KusAdapter, but takes its items from PagingData, so
 * they arrive page by page. createInstance collects binders by modelClass, and viewTypeToBinders
 * maps each feedItemType back to its binder. The RecyclerView callbacks find the binder from the
 * item's or the holder's view type.
 */
package com.dranebex.ui.adapters.paging

import android.view.ViewGroup
import androidx.paging.PagingDataAdapter
import androidx.recyclerview.widget.RecyclerView
import com.dranebex.ui.adapters.KusDiffCallback
import com.dranebex.ui.adapters.KusItemView

internal class KusPagingAdapter private constructor(
    private val viewBinders: Map<Class<out Any>, KusItemView<Any, RecyclerView.ViewHolder>>
) : PagingDataAdapter<Any, RecyclerView.ViewHolder>(KusDiffCallback(viewBinders)) {

    /**
     * When feedItemType values collide, the last binder wins.
     */
    private val viewTypeToBinders: Map<Int, KusItemView<Any, RecyclerView.ViewHolder>> =
        viewBinders.map { it.value.feedItemType to it.value }.toMap()

    private fun getViewBinder(viewType: Int): KusItemView<Any, RecyclerView.ViewHolder> =
        viewTypeToBinders.getValue(viewType)

    /**
     * getItem returns null for a placeholder slot, and the !! then throws; the item's exact
     * runtime class must also have a registered binder.
     */
    override fun getItemViewType(position: Int) = viewBinders.getValue(getItem(position)!!::class.java).feedItemType

    @Suppress("UNCHECKED_CAST")
    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
        // The item at this position is read twice, once inside getItemViewType and once here.
        getViewBinder(getItemViewType(position)).bindViewHolder(getItem(position)!!, holder)
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
        return getViewBinder(viewType).createViewHolder(parent)
    }

    override fun onViewDetachedFromWindow(holder: RecyclerView.ViewHolder) {
        // The binder's hook runs before the base class handles the holder.
        getViewBinder(holder.itemViewType).onViewDetachedFromWindow(holder)
        super.onViewDetachedFromWindow(holder)
    }

    override fun onViewRecycled(holder: RecyclerView.ViewHolder) {
        getViewBinder(holder.itemViewType).onViewRecycled(holder)
        super.onViewRecycled(holder)
    }

    companion object {
        @Suppress("UNCHECKED_CAST")
        fun createInstance(vararg itemBinder: Any): KusPagingAdapter {
            val binders = mutableMapOf<Class<out Any>, KusItemView<Any, RecyclerView.ViewHolder>>()
            // Arguments that are not binders are dropped without error, and duplicate modelClass
            // keys keep the last binder.
            itemBinder.forEach {
                if (it is KusItemView<*, *>) {
                    it as KusItemView<Any, RecyclerView.ViewHolder>
                    binders[it.modelClass] = it
                }
            }
            return KusPagingAdapter(binders)
        }
    }
}
