/*
 * Binds a document attachment thumbnail: a type icon, the file name, the file size and a remove
 * icon, all inside a LinearLayout.
 */
package com.dranebex.ui.databinding

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import com.dranebex.ui.R

class KusItemDocumentThumbnailBinding private constructor(
    val root: LinearLayout,
    val ivDocumentType: ImageView,
    val tvDocumentName: TextView,
    val tvDocumentSize: TextView,
    val ivRemoveDocument: ImageView,
) {
    companion object {
        fun inflate(inflater: LayoutInflater, parent: ViewGroup?, attachToParent: Boolean): KusItemDocumentThumbnailBinding {
            val root = inflater.inflate(R.layout.kus_item_document_thumbnail, parent, false)
            if (attachToParent) parent?.addView(root)
            return bind(root)
        }

        /**
         * Each id must exist under the root, and the root must be a LinearLayout or the cast
         * throws. Name and size are both TextViews and are told apart only by argument order.
         */
        fun bind(root: View) = KusItemDocumentThumbnailBinding(
            root as LinearLayout,
            root.findViewById(R.id.iv_document_type),
            root.findViewById(R.id.tv_document_name),
            root.findViewById(R.id.tv_document_size),
            root.findViewById(R.id.iv_remove_document),
        )
    }
}
