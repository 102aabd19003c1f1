/*
 * Binds a kb category row, which shows only a title text inside a LinearLayout.
 */
package com.dranebex.ui.databinding

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.LinearLayout
import android.widget.TextView
import com.dranebex.ui.R

class KusItemKbCategoryBinding private constructor(
    val root: LinearLayout,
    val title: TextView,
) {
    companion object {
        fun inflate(inflater: LayoutInflater, parent: ViewGroup?, attachToParent: Boolean): KusItemKbCategoryBinding {
            val root = inflater.inflate(R.layout.kus_item_kb_category, parent, false)
            if (attachToParent) parent?.addView(root)
            return bind(root)
        }

        /**
         * The root must be a LinearLayout, or the cast throws ClassCastException.
         */
        fun bind(root: View) = KusItemKbCategoryBinding(
            root as LinearLayout,
            root.findViewById(R.id.title),
        )
    }
}
