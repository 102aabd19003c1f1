/*
 * Gives typed access to a kus_item_mll row: a title TextView and a right-side ImageView inside a
 * LinearLayout root, found by id through inflate or from an existing view.
 */
package com.dranebex.ui.databinding

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import com.dranebex.ui.R

class KusItemMllBinding private constructor(
    val root: LinearLayout,
    val title: TextView,
    val rightIcon: ImageView,
) {
    companion object {
        fun inflate(inflater: LayoutInflater, parent: ViewGroup?, attachToParent: Boolean): KusItemMllBinding {
            // Passing the parent here only sets layout params; attaching is a separate step.
            val root = inflater.inflate(R.layout.kus_item_mll, parent, false)
            if (attachToParent) parent?.addView(root)
            return bind(root)
        }

        fun bind(root: View) = KusItemMllBinding(
            root as LinearLayout,
            root.findViewById(R.id.title),
            root.findViewById(R.id.right_icon),
        )
    }
}
