/*
 * Layers an image view over a centered letter inside a frame that carries the avatar background.
 * setAvatarView sets the letter, then either loads the picture with a circular crop or clears the
 * image so the letter shows through.
 */
package com.dranebex.ui.ui.customviews

import android.content.Context
import android.util.AttributeSet
import android.view.Gravity
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.TextView
import androidx.core.content.ContextCompat
import com.bumptech.glide.Glide
import com.dranebex.ui.R

/**
 * A round avatar: the picture at imageUrl when there is one, else the first letter of the name.
 */
class KusAvatarView @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null,
    defStyleAttr: Int = 0
) : FrameLayout(context, attrs, defStyleAttr) {

    private val initial = TextView(context).apply {
        gravity = Gravity.CENTER
        setTextColor(ContextCompat.getColor(context, R.color.kusWhite))
    }
    private val image = ImageView(context).apply { scaleType = ImageView.ScaleType.CENTER_CROP }

    init {
        background = ContextCompat.getDrawable(context, R.drawable.kus_avatar_background)
        // The image is added after the letter so that it draws on top and covers the letter once a
        // picture loads.
        addView(initial, LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT))
        addView(image, LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT))
    }

    fun setAvatarView(name: String?, imageUrl: String?) {
        // Surrounding spaces are trimmed before the first character is taken; for example, "
        // anna" gives "A". A null or blank name gives an empty letter.
        initial.text = name?.trim()?.take(1)?.uppercase().orEmpty()
        if (imageUrl.isNullOrBlank()) {
            // Clearing cancels any load still pending and removes a picture set by an earlier
            // call, so a reused avatar does not keep someone else's image.
            Glide.with(this).clear(image)
        } else {
            Glide.with(this).load(imageUrl).circleCrop().into(image)
        }
    }
}
