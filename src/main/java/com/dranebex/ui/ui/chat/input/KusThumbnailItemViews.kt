/*
 * Declares the two adapter item views for attachment thumbnails, one for each KusThumbnailFile
 * subtype. Each one links its model class to a layout resource id used as feedItemType, creates
 * holders through the holder's from factory and binds by passing the model and a shared
 * ThumbnailClickListener to the holder. The listener is captured at construction, so every row of
 * a given view reports to the same object.
 */
package com.dranebex.ui.ui.chat.input

import android.view.ViewGroup
import com.dranebex.ui.R
import com.dranebex.ui.adapters.KusItemView
import com.dranebex.ui.model.KusThumbnailFile

internal class KusImageThumbnailItemView(private val listener: ThumbnailClickListener) :
    KusItemView<KusThumbnailFile.Image, KusImageThumbnailItemViewHolder>(KusThumbnailFile.Image::class.java) {
    override val feedItemType = R.layout.kus_item_image_thumbnail
    override fun createViewHolder(parent: ViewGroup) = KusImageThumbnailItemViewHolder.from(parent)
    /**
     * Binding is left entirely to the holder, which receives the listener together with the model.
     */
    override fun bindViewHolder(model: KusThumbnailFile.Image, viewHolder: KusImageThumbnailItemViewHolder) =
        viewHolder.bind(model, listener)
}

internal class KusDocumentThumbnailItemView(private val listener: ThumbnailClickListener) :
    KusItemView<KusThumbnailFile.Document, KusDocumentThumbnailItemViewHolder>(KusThumbnailFile.Document::class.java) {
    override val feedItemType = R.layout.kus_item_document_thumbnail
    override fun createViewHolder(parent: ViewGroup) = KusDocumentThumbnailItemViewHolder.from(parent)
    /**
     * Uses the same delegation as the image view, but with the document layout and holder.
     */
    override fun bindViewHolder(model: KusThumbnailFile.Document, viewHolder: KusDocumentThumbnailItemViewHolder) =
        viewHolder.bind(model, listener)
}
