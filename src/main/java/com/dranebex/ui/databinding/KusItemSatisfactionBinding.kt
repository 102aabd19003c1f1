/*
 * Gives typed access to the satisfaction row: introduction and prompt texts, a ratings container,
 * an answer text and a change-feedback button, all under a LinearLayout root. inflate builds the
 * view detached and then hands it to bind, so both entry points resolve the same ids.
 */
package com.dranebex.ui.databinding

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.LinearLayout
import android.widget.TextView
import com.dranebex.ui.R

class KusItemSatisfactionBinding private constructor(
    val root: LinearLayout,
    val tvIntroduction: TextView,
    val tvPrompt: TextView,
    val ratings: LinearLayout,
    val tvAnswer: TextView,
    val btnChangeFeedback: Button,
) {
    companion object {
        fun inflate(inflater: LayoutInflater, parent: ViewGroup?, attachToParent: Boolean): KusItemSatisfactionBinding {
            val root = inflater.inflate(R.layout.kus_item_satisfaction, parent, false)
            // Attaching by hand after detached inflation keeps the parent's layout params, and a
            // null parent is skipped.
            if (attachToParent) parent?.addView(root)
            return bind(root)
        }

        fun bind(root: View) = KusItemSatisfactionBinding(
            root as LinearLayout,
            root.findViewById(R.id.tv_introduction),
            root.findViewById(R.id.tv_prompt),
            root.findViewById(R.id.ratings),
            root.findViewById(R.id.tv_answer),
            root.findViewById(R.id.btn_change_feedback),
        )
    }
}
