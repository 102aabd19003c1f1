/*
 * Wraps the merged-conversation row layout and exposes its LinearLayout root and the open_merged
 * TextView, which KusMergedConversationItemView makes clickable.
 */
package com.dranebex.ui.databinding

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.LinearLayout
import android.widget.TextView
import com.dranebex.ui.R

class KusItemMergedConversationBinding private constructor(
    val root: LinearLayout,
    val openMerged: TextView,
) {
    companion object {
        fun inflate(inflater: LayoutInflater, parent: ViewGroup?, attachToParent: Boolean): KusItemMergedConversationBinding {
            val root = inflater.inflate(R.layout.kus_item_merged_conversation, parent, false)
            // If attachToParent is true but parent is null, the view is returned unattached.
            if (attachToParent) parent?.addView(root)
            return bind(root)
        }

        fun bind(root: View) = KusItemMergedConversationBinding(
            root as LinearLayout,
            root.findViewById(R.id.open_merged),
        )
    }
}
