/*
 * Binds the image item layout: a FrameLayout wrapping a single image view.
 */
package com.dranebex.ui.databinding

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import android.widget.ImageView
import com.dranebex.ui.R

class KusItemImageViewBinding private constructor(
    val root: FrameLayout,
    val imageView: ImageView,
) {
    companion object {
        fun inflate(inflater: LayoutInflater, parent: ViewGroup?, attachToParent: Boolean): KusItemImageViewBinding {
            val root = inflater.inflate(R.layout.kus_item_image_view, parent, false)
            if (attachToParent) parent?.addView(root)
            return bind(root)
        }

        /**
         * The cast throws unless the root is a FrameLayout, and image_view is looked up beneath
         * it.
         */
        fun bind(root: View) = KusItemImageViewBinding(
            root as FrameLayout,
            root.findViewById(R.id.image_view),
        )
    }
}
