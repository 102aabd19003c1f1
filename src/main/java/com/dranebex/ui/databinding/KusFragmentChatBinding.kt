/*
 * Binds the chat screen: a header with back, agent avatar, title, end-chat button and waiting
 * text, then the off-hours image, offline banner, swipe-to-refresh message list, new-conversation
 * button, input view and watermark. Every field is non-null, so this layout is expected to contain
 * every id.
 */
package com.dranebex.ui.databinding

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout
import com.dranebex.ui.R
import com.dranebex.ui.ui.chat.input.KusChatInputView
import com.dranebex.ui.ui.customviews.KusAvatarView

class KusFragmentChatBinding private constructor(
    val root: LinearLayout,
    val back: ImageView,
    val agentAvatar: KusAvatarView,
    val title: TextView,
    val endChat: Button,
    val waiting: TextView,
    val offHoursImage: ImageView,
    val offlineBanner: TextView,
    val swipeRefresh: SwipeRefreshLayout,
    val rvChat: RecyclerView,
    val btnNewConversation: Button,
    val inputView: KusChatInputView,
    val dranebexWatermark: TextView,
) {
    companion object {
        fun inflate(inflater: LayoutInflater, parent: ViewGroup?, attachToParent: Boolean): KusFragmentChatBinding {
            // Inflates against the parent without attaching so the root gets the parent's layout
            // params, and attaches afterwards only on request and only to a non-null parent.
            val root = inflater.inflate(R.layout.kus_fragment_chat, parent, false)
            if (attachToParent) parent?.addView(root)
            return bind(root)
        }

        /**
         * The arguments are matched to the constructor by position. Swapping two lookups of the
         * same view type would still compile but would bind the wrong views.
         */
        fun bind(root: View) = KusFragmentChatBinding(
            root as LinearLayout,
            root.findViewById(R.id.back),
            root.findViewById(R.id.agent_avatar),
            root.findViewById(R.id.title),
            root.findViewById(R.id.end_chat),
            root.findViewById(R.id.waiting),
            root.findViewById(R.id.off_hours_image),
            root.findViewById(R.id.offline_banner),
            root.findViewById(R.id.swipe_refresh),
            root.findViewById(R.id.rv_chat),
            root.findViewById(R.id.btn_new_conversation),
            root.findViewById(R.id.input_view),
            root.findViewById(R.id.dranebex_watermark),
        )
    }
}
