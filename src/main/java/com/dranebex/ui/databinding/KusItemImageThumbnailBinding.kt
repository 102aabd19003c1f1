/*
 * Binds an image attachment thumbnail: a FrameLayout holding the image and a remove icon.
 */
package com.dranebex.ui.databinding

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import android.widget.ImageView
import com.dranebex.ui.R

class KusItemImageThumbnailBinding private constructor(
    val root: FrameLayout,
    val ivAttachment: ImageView,
    val ivRemoveImage: ImageView,
) {
    companion object {
        fun inflate(inflater: LayoutInflater, parent: ViewGroup?, attachToParent: Boolean): KusItemImageThumbnailBinding {
            val root = inflater.inflate(R.layout.kus_item_image_thumbnail, parent, false)
            if (attachToParent) parent?.addView(root)
            return bind(root)
        }

        /**
         * Unlike most of these bindings, the root here must be a FrameLayout. Any other root type
         * throws ClassCastException.
         */
        fun bind(root: View) = KusItemImageThumbnailBinding(
            root as FrameLayout,
            root.findViewById(R.id.iv_attachment),
            root.findViewById(R.id.iv_remove_image),
        )
    }
}
