/*
 * Observes KusEvent values and runs the callback only with content that getContentIfNotHandled
 * returns, ignoring null events and null content.
 */
package com.dranebex.ui.model

import androidx.lifecycle.Observer

internal class KusEventObserver<T>(private val onEventUnhandledContent: (T) -> Unit) : Observer<KusEvent<T>> {
    override fun onChanged(event: KusEvent<T>?) {
        event?.getContentIfNotHandled()?.let {
            onEventUnhandledContent(it)
        }
    }
}
