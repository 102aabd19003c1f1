/*
 * A text view showing three bullet dots. startAnimation fades them between 30% and full opacity,
 * reversing each time, with no end. Each leg lasts BLINK_DURATION milliseconds. Nothing starts the
 * animation automatically; the caller must invoke it.
 */
package com.dranebex.ui.ui.customviews

import android.content.Context
import android.util.AttributeSet
import android.view.animation.AlphaAnimation
import android.view.animation.Animation
import androidx.appcompat.widget.AppCompatTextView

private const val BLINK_DURATION = 600L

/**
 * Three dots that blink while the agent is typing.
 */
class KusTypingDotsView @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null) :
    AppCompatTextView(context, attrs) {

    init {
        text = "\u2022\u2022\u2022"
    }

    fun startAnimation() = startAnimation(AlphaAnimation(0.3f, 1f).apply {
        duration = BLINK_DURATION
        repeatMode = Animation.REVERSE
        repeatCount = Animation.INFINITE
    })
}
