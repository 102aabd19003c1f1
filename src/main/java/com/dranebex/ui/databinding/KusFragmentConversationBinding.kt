/*
 * Binds the conversation list screen and nests bindings for its included toolbar, empty-chat and
 * no-network views, so callers reach those children through one object. The min, motionToolbar and
 * title fields are nullable and need a check before use.
 */
package com.dranebex.ui.databinding

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout
import com.google.android.material.appbar.AppBarLayout
import com.google.android.material.button.MaterialButton
import com.dranebex.ui.R

class KusFragmentConversationBinding private constructor(
    val root: LinearLayout,
    val min: ImageView?,
    val appbarLayout: AppBarLayout,
    val motionToolbar: KusConversationToolbarBinding?,
    val title: TextView?,
    val rvConversation: RecyclerView,
    val emptyChatView: KusEmptyChatViewBinding,
    val noNetworkView: KusNoNetworkViewBinding,
    val conversationOfflineBanner: TextView,
    val btnNewConversation: MaterialButton,
    val conversationListSwipeRefresh: SwipeRefreshLayout,
    val dranebexWatermark: TextView,
) {
    companion object {
        fun inflate(inflater: LayoutInflater, parent: ViewGroup?, attachToParent: Boolean): KusFragmentConversationBinding {
            // The root is inflated unattached, then added to the parent only when asked and when
            // the parent is non-null.
            val root = inflater.inflate(R.layout.kus_fragment_conversation, parent, false)
            if (attachToParent) parent?.addView(root)
            return bind(root)
        }

        /**
         * findViewById gives null for an absent id, which the three nullable fields accept.
         * motion_toolbar is handed to its binding only when found, while empty_chat_view and
         * no_network_view are bound with no check and so must be present.
         */
        fun bind(root: View) = KusFragmentConversationBinding(
            root as LinearLayout,
            root.findViewById(R.id.min),
            root.findViewById(R.id.appbar_layout),
            root.findViewById<View>(R.id.motion_toolbar)?.let { KusConversationToolbarBinding.bind(it) },
            root.findViewById(R.id.title),
            root.findViewById(R.id.rv_conversation),
            KusEmptyChatViewBinding.bind(root.findViewById(R.id.empty_chat_view)),
            KusNoNetworkViewBinding.bind(root.findViewById(R.id.no_network_view)),
            root.findViewById(R.id.conversation_offline_banner),
            root.findViewById(R.id.btn_new_conversation),
            root.findViewById(R.id.conversation_list_swipe_refresh),
            root.findViewById(R.id.dranebex_watermark),
        )
    }
}
