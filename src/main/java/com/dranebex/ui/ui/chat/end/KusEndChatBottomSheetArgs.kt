/*
 * Carries the required conversation id for the end-chat bottom sheet into and out of a Bundle
 * under the key "conversationId".
 */
package com.dranebex.ui.ui.chat.end

import android.os.Bundle
import androidx.navigation.NavArgs

internal data class KusEndChatBottomSheetArgs(
    val conversationId: String
) : NavArgs {
    fun toBundle(): Bundle {
        val result = Bundle()
        result.putString("conversationId", this.conversationId)
        return result
    }

    companion object {
        @JvmStatic
        fun fromBundle(bundle: Bundle): KusEndChatBottomSheetArgs {
            // Setting the class loader lets the bundle unparcel its contents with this module's
            // classes.
            bundle.classLoader = KusEndChatBottomSheetArgs::class.java.classLoader
            val __conversationId: String
            // A missing key and a key mapped to null both throw IllegalArgumentException, so a
            // constructed instance always has a non-null id.
            if (bundle.containsKey("conversationId")) {
                __conversationId = bundle.getString("conversationId") ?: throw IllegalArgumentException(
                    "Argument \"conversationId\" is marked as non-null but was passed a null value."
                )
            } else {
                throw IllegalArgumentException(
                    "Required argument \"conversationId\" is missing and does not have an android:defaultValue"
                )
            }
            return KusEndChatBottomSheetArgs(__conversationId)
        }
    }
}
