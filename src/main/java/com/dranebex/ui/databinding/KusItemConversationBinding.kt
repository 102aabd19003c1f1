/*
 * Binds a conversation row: the avatar, title, preview text, time and unread-count text in a
 * LinearLayout.
 */
package com.dranebex.ui.databinding

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.LinearLayout
import android.widget.TextView
import com.dranebex.ui.ui.customviews.KusAvatarView
import com.dranebex.ui.R

class KusItemConversationBinding private constructor(
    val root: LinearLayout,
    val avatar: KusAvatarView,
    val tvTitle: TextView,
    val tvPreview: TextView,
    val tvTime: TextView,
    val tvUnreadCount: TextView,
) {
    companion object {
        /**
         * The row is inflated against the parent without attaching, then added only on request and
         * only to a non-null parent.
         */
        fun inflate(inflater: LayoutInflater, parent: ViewGroup?, attachToParent: Boolean): KusItemConversationBinding {
            val root = inflater.inflate(R.layout.kus_item_conversation, parent, false)
            if (attachToParent) parent?.addView(root)
            return bind(root)
        }

        /**
         * The five lookups map to fields by position. tv_title and tv_preview are both TextViews,
         * so swapping them would still compile.
         */
        fun bind(root: View) = KusItemConversationBinding(
            root as LinearLayout,
            root.findViewById(R.id.avatar),
            root.findViewById(R.id.tv_title),
            root.findViewById(R.id.tv_preview),
            root.findViewById(R.id.tv_time),
            root.findViewById(R.id.tv_unread_count),
        )
    }
}
