/*
 * Carries the conversation id and the tapped image URL to the image viewer as a Bundle. Both
 * values are required. fromBundle throws IllegalArgumentException when either key is missing or
 * holds null, with a different message for each case.
 */
package com.dranebex.ui.ui.imageviewer

import android.os.Bundle
import androidx.navigation.NavArgs

data class KusLargeImageViewerFragmentArgs(val conversationId: String, val currentImageUrl: String) : NavArgs {

    fun toBundle(): Bundle = Bundle().apply {
        putString("conversationId", conversationId)
        putString("currentImageUrl", currentImageUrl)
    }

    companion object {
        private fun Bundle.required(key: String): String {
            if (!containsKey(key)) {
                throw IllegalArgumentException("Required argument \"$key\" is missing and does not have an android:defaultValue")
            }
            // The key is present at this point, so a null here means null was stored explicitly.
            return getString(key) ?: throw IllegalArgumentException("Argument \"$key\" is marked as non-null but was passed a null value.")
        }

        @JvmStatic
        fun fromBundle(bundle: Bundle): KusLargeImageViewerFragmentArgs {
            bundle.classLoader = KusLargeImageViewerFragmentArgs::class.java.classLoader
            return KusLargeImageViewerFragmentArgs(bundle.required("conversationId"), bundle.required("currentImageUrl"))
        }
    }
}
