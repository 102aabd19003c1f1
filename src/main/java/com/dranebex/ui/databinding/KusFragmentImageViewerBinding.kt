/*
 * Binds the image viewer layout: a close icon, a header text and a ViewPager2, all under a
 * LinearLayout root.
 */
package com.dranebex.ui.databinding

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import androidx.viewpager2.widget.ViewPager2
import com.dranebex.ui.R

class KusFragmentImageViewerBinding private constructor(
    val root: LinearLayout,
    val ivClose: ImageView,
    val tvHeader: TextView,
    val imageViewpager: ViewPager2,
) {
    companion object {
        fun inflate(inflater: LayoutInflater, parent: ViewGroup?, attachToParent: Boolean): KusFragmentImageViewerBinding {
            val root = inflater.inflate(R.layout.kus_fragment_image_viewer, parent, false)
            if (attachToParent) parent?.addView(root)
            return bind(root)
        }

        /**
         * The cast throws ClassCastException unless the layout's root is a LinearLayout. The three
         * children are found by id beneath it.
         */
        fun bind(root: View) = KusFragmentImageViewerBinding(
            root as LinearLayout,
            root.findViewById(R.id.iv_close),
            root.findViewById(R.id.tv_header),
            root.findViewById(R.id.image_viewpager),
        )
    }
}
