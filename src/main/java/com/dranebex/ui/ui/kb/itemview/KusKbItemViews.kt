/*
 * Item views for the category list: a description row, one row per sub-category and one per
 * article. The category and article views inflate their own layouts, bind the title and forward
 * clicks to a listener supplied by the caller. Each view passes its model class to the KusItemView
 * base, and the category and article views compare items by id only.
 */
package com.dranebex.ui.ui.kb.itemview

import android.view.LayoutInflater
import android.view.ViewGroup
import androidx.recyclerview.widget.RecyclerView
import com.dranebex.core.models.kb.KusKbArticle
import com.dranebex.core.models.kb.KusKbCategory
import com.dranebex.ui.R
import com.dranebex.ui.adapters.KusItemView
import com.dranebex.ui.databinding.KusItemKbArticleBinding
import com.dranebex.ui.databinding.KusItemKbCategoryBinding

internal class KusKbCategoryDescriptionItemView :
    KusItemView<KusKbCategoryDescription, KusKbCategoryDescriptionItemViewHolder>(KusKbCategoryDescription::class.java) {
    override val feedItemType = R.layout.kus_item_kb_category_description
    override fun createViewHolder(parent: ViewGroup) = KusKbCategoryDescriptionItemViewHolder.from(parent)
    override fun bindViewHolder(model: KusKbCategoryDescription, viewHolder: KusKbCategoryDescriptionItemViewHolder) =
        viewHolder.bind(model)
}

internal class KusKbCategoryItemViewHolder(val binding: KusItemKbCategoryBinding) : RecyclerView.ViewHolder(binding.root)

internal class KusKbCategoryItemView(private val listener: KbCategoryItemListener) :
    KusItemView<KusKbCategory, KusKbCategoryItemViewHolder>(KusKbCategory::class.java) {
    override val feedItemType = R.layout.kus_item_kb_category
    override fun createViewHolder(parent: ViewGroup) = KusKbCategoryItemViewHolder(
        KusItemKbCategoryBinding.inflate(LayoutInflater.from(parent.context), parent, false)
    )

    override fun bindViewHolder(model: KusKbCategory, viewHolder: KusKbCategoryItemViewHolder) {
        viewHolder.binding.title.text = model.title
        // The listener is set on every bind, so a recycled holder reports the model it shows now,
        // not the one it first showed.
        viewHolder.binding.root.setOnClickListener { listener.onClick(model) }
    }

    /**
     * Only ids are compared, so a category renamed between two loads is still the same item.
     */
    override fun areItemsTheSame(oldItem: KusKbCategory, newItem: KusKbCategory) = oldItem.id == newItem.id
}

internal class KusKbArticleItemViewHolder(val binding: KusItemKbArticleBinding) : RecyclerView.ViewHolder(binding.root)

internal class KusKbArticleItemView(private val listener: KbArticleItemListener) :
    KusItemView<KusKbArticle, KusKbArticleItemViewHolder>(KusKbArticle::class.java) {
    override val feedItemType = R.layout.kus_item_kb_article
    override fun createViewHolder(parent: ViewGroup) = KusKbArticleItemViewHolder(
        KusItemKbArticleBinding.inflate(LayoutInflater.from(parent.context), parent, false)
    )

    override fun bindViewHolder(model: KusKbArticle, viewHolder: KusKbArticleItemViewHolder) {
        viewHolder.binding.title.text = model.title
        // The same rebinding rule as for categories applies: the listener closes over the article
        // just bound.
        viewHolder.binding.root.setOnClickListener { listener.onClick(model) }
    }

    /**
     * Two articles with the same id count as one item even when their titles differ.
     */
    override fun areItemsTheSame(oldItem: KusKbArticle, newItem: KusKbArticle) = oldItem.id == newItem.id
}
