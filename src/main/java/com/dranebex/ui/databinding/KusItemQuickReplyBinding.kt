/*
 * Wraps the quick-reply row layout, whose chips LinearLayout sits inside a LinearLayout root;
 * inflate attaches the row only when asked and a parent exists.
 */
package com.dranebex.ui.databinding

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.LinearLayout
import com.dranebex.ui.R

class KusItemQuickReplyBinding private constructor(
    val root: LinearLayout,
    val chips: LinearLayout,
) {
    companion object {
        fun inflate(inflater: LayoutInflater, parent: ViewGroup?, attachToParent: Boolean): KusItemQuickReplyBinding {
            val root = inflater.inflate(R.layout.kus_item_quick_reply, parent, false)
            if (attachToParent) parent?.addView(root)
            return bind(root)
        }

        /**
         * The root must be a LinearLayout, or the cast throws.
         */
        fun bind(root: View) = KusItemQuickReplyBinding(
            root as LinearLayout,
            root.findViewById(R.id.chips),
        )
    }
}
