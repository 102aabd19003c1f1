/*
 * Holds typed references to the end-chat bottom sheet's root and its two buttons, built either by
 * inflating the layout or by binding a view that is already inflated.
 */
package com.dranebex.ui.databinding

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.LinearLayout
import com.dranebex.ui.R

class KusBottomsheetEndChatBinding private constructor(
    val root: LinearLayout,
    val endChat: Button,
    val cancel: Button,
) {
    companion object {
        fun inflate(inflater: LayoutInflater, parent: ViewGroup?, attachToParent: Boolean): KusBottomsheetEndChatBinding {
            // Inflates detached so that this method gets back the sheet's own root rather than the
            // parent; the optional attach follows and is skipped when parent is null.
            val root = inflater.inflate(R.layout.kus_bottomsheet_end_chat, parent, false)
            if (attachToParent) parent?.addView(root)
            return bind(root)
        }

        fun bind(root: View) = KusBottomsheetEndChatBinding(
            root as LinearLayout,
            root.findViewById(R.id.end_chat),
            root.findViewById(R.id.cancel),
        )
    }
}
