/*
 * Wraps a bottom sheet whose header has back, title and close views above the rv_mll list. Each
 * child is resolved once here, so callers need no further lookups.
 */
package com.dranebex.ui.databinding

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.dranebex.ui.R

class KusBottomsheetMllBinding private constructor(
    val root: LinearLayout,
    val back: ImageView,
    val title: TextView,
    val close: ImageView,
    val rvMll: RecyclerView,
) {
    companion object {
        fun inflate(inflater: LayoutInflater, parent: ViewGroup?, attachToParent: Boolean): KusBottomsheetMllBinding {
            val root = inflater.inflate(R.layout.kus_bottomsheet_mll, parent, false)
            if (attachToParent) parent?.addView(root)
            return bind(root)
        }

        /**
         * The root must be a LinearLayout, or the cast throws ClassCastException. Each child is
         * then found by its id under that root.
         */
        fun bind(root: View) = KusBottomsheetMllBinding(
            root as LinearLayout,
            root.findViewById(R.id.back),
            root.findViewById(R.id.title),
            root.findViewById(R.id.close),
            root.findViewById(R.id.rv_mll),
        )
    }
}
