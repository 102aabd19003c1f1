/*
 * Binds a kb article row, which shows only a title text inside a LinearLayout.
 */
package com.dranebex.ui.databinding

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.LinearLayout
import android.widget.TextView
import com.dranebex.ui.R

class KusItemKbArticleBinding private constructor(
    val root: LinearLayout,
    val title: TextView,
) {
    companion object {
        fun inflate(inflater: LayoutInflater, parent: ViewGroup?, attachToParent: Boolean): KusItemKbArticleBinding {
            val root = inflater.inflate(R.layout.kus_item_kb_article, parent, false)
            if (attachToParent) parent?.addView(root)
            return bind(root)
        }

        /**
         * The root must be a LinearLayout, and the title is found by its id under that root.
         */
        fun bind(root: View) = KusItemKbArticleBinding(
            root as LinearLayout,
            root.findViewById(R.id.title),
        )
    }
}
