/*
 * Gives typed access to the KB deflect message layout: an agent avatar, the message text, a
 * RecyclerView of articles and a follow-up text under a LinearLayout root. inflate ends in bind,
 * so both paths do the same lookups.
 */
package com.dranebex.ui.databinding

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.LinearLayout
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.dranebex.ui.R
import com.dranebex.ui.ui.customviews.KusAvatarView

class KusItemKbDeflectBinding private constructor(
    val root: LinearLayout,
    val agentAvatar: KusAvatarView,
    val tvMessage: TextView,
    val rvArticles: RecyclerView,
    val tvFollowup: TextView,
) {
    companion object {
        fun inflate(inflater: LayoutInflater, parent: ViewGroup?, attachToParent: Boolean): KusItemKbDeflectBinding {
            val root = inflater.inflate(R.layout.kus_item_kb_deflect, parent, false)
            if (attachToParent) parent?.addView(root)
            return bind(root)
        }

        /**
         * Throws ClassCastException when root is not a LinearLayout; the four children are then
         * found by id under that root.
         */
        fun bind(root: View) = KusItemKbDeflectBinding(
            root as LinearLayout,
            root.findViewById(R.id.agent_avatar),
            root.findViewById(R.id.tv_message),
            root.findViewById(R.id.rv_articles),
            root.findViewById(R.id.tv_followup),
        )
    }
}
