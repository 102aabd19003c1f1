/*
 * Binds the agent-typing row: an avatar next to the typing dots view, inside a LinearLayout.
 */
package com.dranebex.ui.databinding

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.LinearLayout
import com.dranebex.ui.R
import com.dranebex.ui.ui.customviews.KusAvatarView
import com.dranebex.ui.ui.customviews.KusTypingDotsView

class KusItemAgentTypingBinding private constructor(
    val root: LinearLayout,
    val kusTypingAvatar: KusAvatarView,
    val dotIndicator: KusTypingDotsView,
) {
    companion object {
        fun inflate(inflater: LayoutInflater, parent: ViewGroup?, attachToParent: Boolean): KusItemAgentTypingBinding {
            val root = inflater.inflate(R.layout.kus_item_agent_typing, parent, false)
            if (attachToParent) parent?.addView(root)
            return bind(root)
        }

        /**
         * The cast throws ClassCastException for any other root type. Both children are found by
         * id and must be present in the layout.
         */
        fun bind(root: View) = KusItemAgentTypingBinding(
            root as LinearLayout,
            root.findViewById(R.id.kus_typing_avatar),
            root.findViewById(R.id.dot_indicator),
        )
    }
}
