package com.dranebex.ui.model

/**
 * A value that is consumed once: getContentIfNotHandled returns it the first time only, while
 * peekContent always returns it.
 */
open class KusEvent<out T>(private val content: T) {

    var hasBeenHandled = false
        private set

    fun getContentIfNotHandled(): T? =
        if (hasBeenHandled) {
            null
        } else {
            // Marked before returning, so any later call, even from another observer, gets null.
            hasBeenHandled = true
            content
        }

    fun peekContent(): T = content
}
