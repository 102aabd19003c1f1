/*
 * After the first layout pass, cuts a TextView's text to maxLines and appends "...", keeping the
 * text spannable.
 */
package com.dranebex.ui.utils.extensions

import android.text.Layout
import android.view.ViewTreeObserver
import android.widget.TextView

/**
 * Automatically ellipsizes a [TextView] based on a max line count.
 */
internal fun TextView.ellipsizeSpannableTextView() {
    val vto = viewTreeObserver
    vto.addOnGlobalLayoutListener(object : ViewTreeObserver.OnGlobalLayoutListener {
        override fun onGlobalLayout() {
            // The listener removes itself, so the truncation runs once for each call.
            viewTreeObserver.removeOnGlobalLayoutListener(this)

            val maxLines = maxLines
            val currentLayout: Layout = layout

            val lineCount = currentLayout.lineCount
            // Nothing changes unless the layout has more lines than maxLines.
            if (lineCount > maxLines) {
                // leave room for the three-character "..." suffix
                val end = currentLayout.getLineEnd(maxLines - 1) - 3
                // With maxLines 2 and line two ending at offset 40, this keeps 37 characters, and
                // "..." brings the text back to 40.
                setText(text.subSequence(0, end), TextView.BufferType.SPANNABLE)
                append("...")
            }
        }
    })
}
