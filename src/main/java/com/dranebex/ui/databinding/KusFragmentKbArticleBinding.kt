/*
 * Binds the kb article layout: a toolbar with the title, date and body text views below it, under
 * a LinearLayout root.
 */
package com.dranebex.ui.databinding

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.LinearLayout
import android.widget.TextView
import com.google.android.material.appbar.MaterialToolbar
import com.dranebex.ui.R

class KusFragmentKbArticleBinding private constructor(
    val root: LinearLayout,
    val toolbar: MaterialToolbar,
    val tvTitle: TextView,
    val tvDate: TextView,
    val tvBody: TextView,
) {
    companion object {
        fun inflate(inflater: LayoutInflater, parent: ViewGroup?, attachToParent: Boolean): KusFragmentKbArticleBinding {
            val root = inflater.inflate(R.layout.kus_fragment_kb_article, parent, false)
            if (attachToParent) parent?.addView(root)
            return bind(root)
        }

        /**
         * The ids are matched to fields by argument position, so the title, date and body lookups
         * must stay in the constructor's order.
         */
        fun bind(root: View) = KusFragmentKbArticleBinding(
            root as LinearLayout,
            root.findViewById(R.id.toolbar),
            root.findViewById(R.id.tv_title),
            root.findViewById(R.id.tv_date),
            root.findViewById(R.id.tv_body),
        )
    }
}
