/*
 * Renders template rows as a line of plain buttons added at bind time. Quick-reply rows send a tap
 * to a listener method chosen by the template type. Satisfaction rows show numbered rating buttons
 * and an optional change-feedback button. Both binds first empty their button container, because a
 * recycled holder still holds the previous row's buttons. What happens after a tap is up to the
 * listeners; these views only forward the tapped action or rating along with the model.
 */
package com.dranebex.ui.ui.chat.itemview

import android.view.LayoutInflater
import android.view.ViewGroup
import android.widget.Button
import android.widget.LinearLayout
import androidx.recyclerview.widget.RecyclerView
import com.dranebex.core.models.chat.KusMLLChild
import com.dranebex.core.models.chat.KusMessageTemplateType
import com.dranebex.ui.R
import com.dranebex.ui.adapters.KusItemView
import com.dranebex.ui.databinding.KusItemQuickReplyBinding
import com.dranebex.ui.databinding.KusItemSatisfactionBinding
import com.dranebex.ui.model.KusQuickReply
import com.dranebex.ui.model.KusUIChatSatisfaction
import com.dranebex.ui.model.QuickReplyClickListener
import com.dranebex.ui.model.SatisfactionRatingItemListener
import com.dranebex.ui.utils.extensions.remove
import com.dranebex.ui.utils.extensions.show

/**
 * Number of rating buttons used when the model's scale is missing and so gives no option count.
 */
private const val DEFAULT_RATING_OPTIONS = 5

/**
 * Adds a button that shows the text exactly as given, not upper-cased, and runs onClick when
 * tapped.
 */
private fun LinearLayout.addChip(text: String, onClick: () -> Unit) {
    addView(Button(context).apply {
        this.text = text
        isAllCaps = false
        setOnClickListener { onClick() }
    })
}

internal class KusQuickReplyItemViewHolder(val binding: KusItemQuickReplyBinding) :
    RecyclerView.ViewHolder(binding.root)

internal class KusQuickReplyItemView(private val listener: QuickReplyClickListener) :
    KusItemView<KusQuickReply, KusQuickReplyItemViewHolder>(KusQuickReply::class.java) {
    override val feedItemType = R.layout.kus_item_quick_reply
    override fun createViewHolder(parent: ViewGroup) = KusQuickReplyItemViewHolder(
        KusItemQuickReplyBinding.inflate(LayoutInflater.from(parent.context), parent, false)
    )

    override fun bindViewHolder(model: KusQuickReply, viewHolder: KusQuickReplyItemViewHolder) {
        val chips = viewHolder.binding.chips
        chips.removeAllViews()
        when (model.type) {
            // An MLL template shows a single "select an option" button. Its tap wraps the model's
            // children in a root KusMLLChild with an empty id and display name, so the list walk
            // begins above the first level.
            KusMessageTemplateType.MLL -> chips.addChip(chips.context.getString(R.string.kus_select_an_option)) {
                listener.mllChipSelected(KusMLLChild("", "", model.children), model)
            }
            // A LIST template makes one button per list action, labelled with titleText. A null
            // list gives no buttons.
            KusMessageTemplateType.LIST -> model.listActions?.forEach { action ->
                chips.addChip(action.titleText) { listener.kObjectActionSelected(action) }
            }
            // A DEFLECTION template passes the model along with the action, unlike the default
            // branch, which passes only the action.
            KusMessageTemplateType.DEFLECTION -> model.actions?.forEach { action ->
                chips.addChip(action.displayText) { listener.kbChipSelected(action, model) }
            }
            else -> model.actions?.forEach { action ->
                chips.addChip(action.displayText) { listener.chipSelected(action) }
            }
        }
    }
}

internal class KusSatisfactionItemViewHolder(val binding: KusItemSatisfactionBinding) :
    RecyclerView.ViewHolder(binding.root)

internal class KusSatisfactionItemView(private val listener: SatisfactionRatingItemListener) :
    KusItemView<KusUIChatSatisfaction, KusSatisfactionItemViewHolder>(KusUIChatSatisfaction::class.java) {
    override val feedItemType = R.layout.kus_item_satisfaction
    override fun createViewHolder(parent: ViewGroup) = KusSatisfactionItemViewHolder(
        KusItemSatisfactionBinding.inflate(LayoutInflater.from(parent.context), parent, false)
    )

    override fun bindViewHolder(model: KusUIChatSatisfaction, viewHolder: KusSatisfactionItemViewHolder) {
        viewHolder.binding.apply {
            tvIntroduction.text = model.introduction
            tvPrompt.text = model.ratingPrompt
            ratings.removeAllViews()
            // Example: 5 options with rating 3 gives buttons 1, 2, [3], 4, 5. If the scale reports
            // 0 options, the range 1..0 is empty and no buttons are shown.
            for (rating in 1..(model.scale?.options ?: DEFAULT_RATING_OPTIONS)) {
                ratings.addChip(if (rating == model.rating) "[$rating]" else "$rating") {
                    listener.onRatingClicked(rating, model)
                }
            }
            // The change-feedback button appears only once a rating exists and a follow-up
            // question is set. tvAnswer is updated only in that case.
            if (model.rating != null && model.question != null) {
                tvAnswer.text = model.answer?.answer
                btnChangeFeedback.show()
                btnChangeFeedback.setOnClickListener { listener.changeFeedbackClicked(model) }
            } else {
                btnChangeFeedback.remove()
            }
        }
    }
}
