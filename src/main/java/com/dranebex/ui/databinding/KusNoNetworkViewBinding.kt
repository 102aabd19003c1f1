/*
 * Wraps the no-network layout, exposing its LinearLayout root and the retry MaterialButton, with
 * the same detached-inflate-then-bind path as the other bindings.
 */
package com.dranebex.ui.databinding

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.LinearLayout
import com.google.android.material.button.MaterialButton
import com.dranebex.ui.R

class KusNoNetworkViewBinding private constructor(
    val root: LinearLayout,
    val retryConversation: MaterialButton,
) {
    companion object {
        fun inflate(inflater: LayoutInflater, parent: ViewGroup?, attachToParent: Boolean): KusNoNetworkViewBinding {
            val root = inflater.inflate(R.layout.kus_no_network_view, parent, false)
            if (attachToParent) parent?.addView(root)
            return bind(root)
        }

        /**
         * Casting root to LinearLayout throws if the layout's root is any other view type.
         */
        fun bind(root: View) = KusNoNetworkViewBinding(
            root as LinearLayout,
            root.findViewById(R.id.retry_conversation),
        )
    }
}
