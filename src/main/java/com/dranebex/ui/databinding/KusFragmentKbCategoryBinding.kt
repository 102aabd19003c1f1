/*
 * Binds the kb category layout: a toolbar, a list, an empty-state text, a progress bar and the
 * included no-network view, which is wrapped in its own nested binding.
 */
package com.dranebex.ui.databinding

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.LinearLayout
import android.widget.ProgressBar
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.google.android.material.appbar.MaterialToolbar
import com.dranebex.ui.R

class KusFragmentKbCategoryBinding private constructor(
    val root: LinearLayout,
    val toolbar: MaterialToolbar,
    val rvKb: RecyclerView,
    val emptyView: TextView,
    val progress: ProgressBar,
    val noNetworkView: KusNoNetworkViewBinding,
) {
    companion object {
        /**
         * The root is inflated without attaching so this method can return it. It is added to the
         * parent afterwards only if asked and the parent is non-null.
         */
        fun inflate(inflater: LayoutInflater, parent: ViewGroup?, attachToParent: Boolean): KusFragmentKbCategoryBinding {
            val root = inflater.inflate(R.layout.kus_fragment_kb_category, parent, false)
            if (attachToParent) parent?.addView(root)
            return bind(root)
        }

        /**
         * no_network_view is bound with no null check, so the layout must include it alongside the
         * other children.
         */
        fun bind(root: View) = KusFragmentKbCategoryBinding(
            root as LinearLayout,
            root.findViewById(R.id.toolbar),
            root.findViewById(R.id.rv_kb),
            root.findViewById(R.id.empty_view),
            root.findViewById(R.id.progress),
            KusNoNetworkViewBinding.bind(root.findViewById(R.id.no_network_view)),
        )
    }
}
