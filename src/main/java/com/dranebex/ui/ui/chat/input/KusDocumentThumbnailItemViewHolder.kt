/*
 * Shows one non-image attachment in the thumbnail list: its file name, its display size and a type
 * icon that KusFileUtil picks from fileType. The constructor is private, so holders come only from
 * from(parent). It inflates without attaching because RecyclerView adds the item view itself.
 */
package com.dranebex.ui.ui.chat.input

import android.view.LayoutInflater
import android.view.ViewGroup
import androidx.recyclerview.widget.RecyclerView
import com.dranebex.ui.databinding.KusItemDocumentThumbnailBinding
import com.dranebex.ui.model.KusThumbnailFile
import com.dranebex.ui.utils.helpers.KusFileUtil

internal class KusDocumentThumbnailItemViewHolder private constructor(
    val binding: KusItemDocumentThumbnailBinding
) : RecyclerView.ViewHolder(binding.root) {

    fun bind(data: KusThumbnailFile.Document, clickListener: ThumbnailClickListener) {
        binding.apply {
            tvDocumentName.text = data.fileName
            tvDocumentSize.text = data.displayFileSize
            ivDocumentType.setImageDrawable(
                KusFileUtil.getFileTypeDrawable(
                    data.fileType,
                    itemView.context
                )
            )

            // The listener is replaced on every bind, so a recycled holder always removes the item
            // it currently shows.
            ivRemoveDocument.setOnClickListener {
                clickListener.removeClicked(data)
            }
        }
    }

    companion object {
        fun from(parent: ViewGroup): KusDocumentThumbnailItemViewHolder {
            val inflater = LayoutInflater.from(parent.context)
            val binding = KusItemDocumentThumbnailBinding.inflate(inflater, parent, false)
            return KusDocumentThumbnailItemViewHolder(binding)
        }
    }

}
