/*
 * The root of this row is itself the TextView, so the whole item is one text with no children to
 * look up.
 */
package com.dranebex.ui.databinding

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import com.dranebex.ui.R

class KusItemChatEndedBinding private constructor(
    val root: TextView,
) {
    companion object {
        fun inflate(inflater: LayoutInflater, parent: ViewGroup?, attachToParent: Boolean): KusItemChatEndedBinding {
            val root = inflater.inflate(R.layout.kus_item_chat_ended, parent, false)
            if (attachToParent) parent?.addView(root)
            return bind(root)
        }

        /**
         * Throws ClassCastException if the layout's root is not a TextView.
         */
        fun bind(root: View) = KusItemChatEndedBinding(
            root as TextView,
        )
    }
}
