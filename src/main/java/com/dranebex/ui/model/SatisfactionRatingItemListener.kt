/*
 * Declares two callbacks, each given the KusUIChatSatisfaction it concerns.
 */
package com.dranebex.ui.model

interface SatisfactionRatingItemListener {
    fun onRatingClicked(rating: Int, satisfaction: KusUIChatSatisfaction)
    fun changeFeedbackClicked(satisfaction: KusUIChatSatisfaction)
}
