/*
 * Wraps one inflated image page for a RecyclerView. from() is the only way to build it, and bind()
 * has Glide load the image's url into the page's image view, with the request tied to the root
 * view's lifecycle.
 */
package com.dranebex.ui.ui.imageviewer

import android.view.LayoutInflater
import android.view.ViewGroup

import androidx.recyclerview.widget.RecyclerView

import com.bumptech.glide.Glide
import com.dranebex.ui.databinding.KusItemImageViewBinding

internal class KusLargeImageItemViewHolder private constructor(val binding: KusItemImageViewBinding) :
    RecyclerView.ViewHolder(binding.root) {

    fun bind(data: KusLargeImage) {
        with(binding) {
            Glide.with(root)
                    .load(data.url)
                    .into(binding.imageView)
        }
    }

    companion object {
        fun from(parent: ViewGroup): KusLargeImageItemViewHolder {
            // The last argument is false because the RecyclerView attaches item views itself.
            val binding = KusItemImageViewBinding.inflate(
                    LayoutInflater.from(parent.context),
                    parent,
                    false
            )
            return KusLargeImageItemViewHolder(binding)
        }
    }
}
