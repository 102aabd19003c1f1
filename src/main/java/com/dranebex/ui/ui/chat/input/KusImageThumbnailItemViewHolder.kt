/*
 * Shows one image attachment in the thumbnail list through Glide, with a placeholder while
 * loading. The transform centre-crops first and then rounds the corners with a radius of 10
 * pixels, so the rounding applies to the cropped shape. Loading into ivAttachment replaces any
 * earlier request on that view, so a recycled holder does not show the previous image. The holder
 * is created only by from(parent), and its remove button reports the bound image to the shared
 * listener.
 */
package com.dranebex.ui.ui.chat.input

import android.view.LayoutInflater
import android.view.ViewGroup
import androidx.recyclerview.widget.RecyclerView
import com.bumptech.glide.Glide
import com.bumptech.glide.load.resource.bitmap.CenterCrop
import com.bumptech.glide.load.resource.bitmap.RoundedCorners
import com.bumptech.glide.request.RequestOptions
import com.dranebex.ui.R
import com.dranebex.ui.databinding.KusItemImageThumbnailBinding
import com.dranebex.ui.model.KusThumbnailFile

internal class KusImageThumbnailItemViewHolder private constructor(
    val binding: KusItemImageThumbnailBinding
) : RecyclerView.ViewHolder(binding.root) {

    fun bind(data: KusThumbnailFile.Image, clickListener: ThumbnailClickListener) {
        binding.apply {
            Glide.with(ivAttachment)
                .load(data.thumbnail)
                .placeholder(R.drawable.ic_kus_image_placeholder)
                .apply(RequestOptions().transform(CenterCrop(), RoundedCorners(10)))
                .into(ivAttachment)


            ivRemoveImage.setOnClickListener {
                clickListener.removeClicked(data)
            }
        }
    }

    companion object {
        fun from(parent: ViewGroup): KusImageThumbnailItemViewHolder {
            val inflater = LayoutInflater.from(parent.context)
            val binding = KusItemImageThumbnailBinding.inflate(inflater, parent, false)
            return KusImageThumbnailItemViewHolder(binding)
        }
    }

}
