/*
 * Holds only the inflated root of the blank item layout. Unlike the other bindings it has no bind
 * function and accepts any View as root, so no cast is made.
 */
package com.dranebex.ui.databinding

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import com.dranebex.ui.R

class KusItemBlankBinding private constructor(
    val root: View,
) {
    companion object {
        fun inflate(inflater: LayoutInflater, parent: ViewGroup?, attachToParent: Boolean): KusItemBlankBinding {
            val root = inflater.inflate(R.layout.kus_item_blank, parent, false)
            if (attachToParent) parent?.addView(root)
            return KusItemBlankBinding(root)
        }
    }
}
