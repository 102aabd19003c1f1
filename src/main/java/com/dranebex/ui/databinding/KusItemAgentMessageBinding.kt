/*
 * Binds an agent message row: the avatar, agent name, message text, an image view and the time.
 * One row holds both the text and the image views.
 */
package com.dranebex.ui.databinding

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import com.dranebex.ui.R
import com.dranebex.ui.ui.customviews.KusAvatarView

class KusItemAgentMessageBinding private constructor(
    val root: LinearLayout,
    val agentAvatar: KusAvatarView,
    val tvAgentName: TextView,
    val tvMessage: TextView,
    val ivImage: ImageView,
    val tvTime: TextView,
) {
    companion object {
        fun inflate(inflater: LayoutInflater, parent: ViewGroup?, attachToParent: Boolean): KusItemAgentMessageBinding {
            // Passing the list as parent with attach set to false gives the row layout params
            // without adding it. Adding the row is left to the list.
            val root = inflater.inflate(R.layout.kus_item_agent_message, parent, false)
            if (attachToParent) parent?.addView(root)
            return bind(root)
        }

        /**
         * The root must be a LinearLayout. The five children are found by id and passed in the
         * constructor's order.
         */
        fun bind(root: View) = KusItemAgentMessageBinding(
            root as LinearLayout,
            root.findViewById(R.id.agent_avatar),
            root.findViewById(R.id.tv_agent_name),
            root.findViewById(R.id.tv_message),
            root.findViewById(R.id.iv_image),
            root.findViewById(R.id.tv_time),
        )
    }
}
