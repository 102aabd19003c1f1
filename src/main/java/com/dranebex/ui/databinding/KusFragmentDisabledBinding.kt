/*
 * Binds the disabled screen: a toolbar plus the included no-network and chat-disabled views. Each
 * included view gets its own nested binding, so their children are reachable from here.
 */
package com.dranebex.ui.databinding

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.LinearLayout
import com.google.android.material.appbar.MaterialToolbar
import com.dranebex.ui.R

class KusFragmentDisabledBinding private constructor(
    val root: LinearLayout,
    val toolbar: MaterialToolbar,
    val noNetworkView: KusNoNetworkViewBinding,
    val chatDisabled: KusChatDisabledViewBinding,
) {
    companion object {
        fun inflate(inflater: LayoutInflater, parent: ViewGroup?, attachToParent: Boolean): KusFragmentDisabledBinding {
            val root = inflater.inflate(R.layout.kus_fragment_disabled, parent, false)
            if (attachToParent) parent?.addView(root)
            return bind(root)
        }

        /**
         * Both included views are looked up and passed straight into their own bind, so the layout
         * must contain them. chat_disabled must also have a LinearLayout root.
         */
        fun bind(root: View) = KusFragmentDisabledBinding(
            root as LinearLayout,
            root.findViewById(R.id.toolbar),
            KusNoNetworkViewBinding.bind(root.findViewById(R.id.no_network_view)),
            KusChatDisabledViewBinding.bind(root.findViewById(R.id.chat_disabled)),
        )
    }
}
