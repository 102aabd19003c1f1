/*
 * Binds the conversation toolbar: a team avatar plus the greeting and waiting texts inside a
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

class KusConversationToolbarBinding private constructor(
    val root: LinearLayout,
    val teamAvatar: KusAvatarView,
    val greeting: TextView,
    val waiting: TextView,
) {
    companion object {
        fun inflate(inflater: LayoutInflater, parent: ViewGroup?, attachToParent: Boolean): KusConversationToolbarBinding {
            val root = inflater.inflate(R.layout.kus_conversation_toolbar, parent, false)
            if (attachToParent) parent?.addView(root)
            return bind(root)
        }

        /**
         * KusFragmentConversationBinding calls this only when its motion_toolbar view exists,
         * which is why the toolbar field there is nullable. The root must still be a LinearLayout.
         */
        fun bind(root: View) = KusConversationToolbarBinding(
            root as LinearLayout,
            root.findViewById(R.id.team_avatar),
            root.findViewById(R.id.greeting),
            root.findViewById(R.id.waiting),
        )
    }
}
