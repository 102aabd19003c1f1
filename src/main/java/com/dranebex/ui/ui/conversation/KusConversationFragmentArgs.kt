/*
 * Carries the optional default message for opening a new conversation across navigation as a
 * Bundle. toBundle always writes the key, even when the value is null. fromBundle reads the key
 * back and returns null when it is absent, so the value comes back the same either way.
 */
package com.dranebex.ui.ui.conversation

import android.os.Bundle
import androidx.navigation.NavArgs

/**
 * Navigation arguments for the conversation list; the default message is optional.
 */
data class KusConversationFragmentArgs(
    val openNewConversationWithDefaultMessage: String? = null
) : NavArgs {
    fun toBundle(): Bundle {
        val result = Bundle()
        result.putString("openNewConversationWithDefaultMessage", this.openNewConversationWithDefaultMessage)
        return result
    }

    companion object {
        @JvmStatic
        fun fromBundle(bundle: Bundle): KusConversationFragmentArgs {
            bundle.classLoader = KusConversationFragmentArgs::class.java.classLoader
            // The containsKey check makes a missing key and a stored null both produce null.
            val __openNewConversationWithDefaultMessage: String? =
                if (bundle.containsKey("openNewConversationWithDefaultMessage")) {
                    bundle.getString("openNewConversationWithDefaultMessage")
                } else {
                    null
                }
            return KusConversationFragmentArgs(__openNewConversationWithDefaultMessage)
        }
    }
}
