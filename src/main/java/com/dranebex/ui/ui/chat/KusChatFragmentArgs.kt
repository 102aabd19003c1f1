/*
 * Holds the two optional chat arguments and converts them to and from a Bundle under fixed keys
 * that both directions share; a missing key reads back as null.
 */
package com.dranebex.ui.ui.chat

import android.os.Bundle
import androidx.navigation.NavArgs

data class KusChatFragmentArgs(
    val conversationId: String? = null,
    val openNewConversationWithDefaultMessage: String? = null
) : NavArgs {

    fun toBundle(): Bundle = Bundle().apply {
        putString("conversationId", conversationId)
        putString("openNewConversationWithDefaultMessage", openNewConversationWithDefaultMessage)
    }

    companion object {
        @JvmStatic
        fun fromBundle(bundle: Bundle): KusChatFragmentArgs {
            // The class loader is set before reading, so the bundle unparcels with this module's
            // loader.
            bundle.classLoader = KusChatFragmentArgs::class.java.classLoader
            return KusChatFragmentArgs(
                bundle.getString("conversationId"),
                bundle.getString("openNewConversationWithDefaultMessage")
            )
        }
    }
}
