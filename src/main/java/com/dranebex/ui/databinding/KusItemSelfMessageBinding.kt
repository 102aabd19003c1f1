/*
 * Gives typed access to the user's own message row: message text, an image, time and failed
 * labels, all found by id under a LinearLayout root.
 */
package com.dranebex.ui.databinding

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import com.dranebex.ui.R

class KusItemSelfMessageBinding private constructor(
    val root: LinearLayout,
    val tvMessage: TextView,
    val ivImage: ImageView,
    val tvTime: TextView,
    val tvFailed: TextView,
) {
    companion object {
        fun inflate(inflater: LayoutInflater, parent: ViewGroup?, attachToParent: Boolean): KusItemSelfMessageBinding {
            val root = inflater.inflate(R.layout.kus_item_self_message, parent, false)
            // The view is added to the parent only when attachToParent is true; otherwise the
            // caller, for example a RecyclerView, attaches it.
            if (attachToParent) parent?.addView(root)
            return bind(root)
        }

        fun bind(root: View) = KusItemSelfMessageBinding(
            root as LinearLayout,
            root.findViewById(R.id.tv_message),
            root.findViewById(R.id.iv_image),
            root.findViewById(R.id.tv_time),
            root.findViewById(R.id.tv_failed),
        )
    }
}
