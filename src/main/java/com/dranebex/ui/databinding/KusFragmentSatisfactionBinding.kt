/*
 * Binds the satisfaction layout: a close icon, the question text, a feedback text field and a
 * submit button, all found under a LinearLayout root.
 */
package com.dranebex.ui.databinding

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.EditText
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import com.dranebex.ui.R

class KusFragmentSatisfactionBinding private constructor(
    val root: LinearLayout,
    val close: ImageView,
    val tvQuestion: TextView,
    val etFeedback: EditText,
    val btnSubmit: Button,
) {
    companion object {
        fun inflate(inflater: LayoutInflater, parent: ViewGroup?, attachToParent: Boolean): KusFragmentSatisfactionBinding {
            val root = inflater.inflate(R.layout.kus_fragment_satisfaction, parent, false)
            if (attachToParent) parent?.addView(root)
            return bind(root)
        }

        /**
         * Throws ClassCastException if the root is not a LinearLayout. Each child is found by id
         * and matched to its field by argument position.
         */
        fun bind(root: View) = KusFragmentSatisfactionBinding(
            root as LinearLayout,
            root.findViewById(R.id.close),
            root.findViewById(R.id.tv_question),
            root.findViewById(R.id.et_feedback),
            root.findViewById(R.id.btn_submit),
        )
    }
}
