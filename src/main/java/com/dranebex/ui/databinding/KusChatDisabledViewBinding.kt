/*
 * Binding for the chat-disabled view, which exposes only its LinearLayout root and no child views.
 */
package com.dranebex.ui.databinding

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.LinearLayout
import com.dranebex.ui.R

class KusChatDisabledViewBinding private constructor(
    val root: LinearLayout,
) {
    companion object {
        fun inflate(inflater: LayoutInflater, parent: ViewGroup?, attachToParent: Boolean): KusChatDisabledViewBinding {
            val root = inflater.inflate(R.layout.kus_chat_disabled_view, parent, false)
            if (attachToParent) parent?.addView(root)
            return bind(root)
        }

        /**
         * KusFragmentDisabledBinding calls this on its included chat_disabled view. The cast fails
         * if that view is not a LinearLayout.
         */
        fun bind(root: View) = KusChatDisabledViewBinding(
            root as LinearLayout,
        )
    }
}
