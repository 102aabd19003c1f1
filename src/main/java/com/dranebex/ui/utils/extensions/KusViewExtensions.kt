/*
 * Small View helpers for visibility, the soft keyboard and snackbars.
 */
package com.dranebex.ui.utils.extensions

import android.content.Context
import android.view.View
import android.view.inputmethod.InputMethodManager
import com.google.android.material.snackbar.Snackbar

internal fun View.show() {
    visibility = View.VISIBLE
}

internal fun View.hide() {
    // INVISIBLE keeps the view's space in the layout, unlike remove, which uses GONE.
    visibility = View.INVISIBLE
}

internal fun View.remove() {
    visibility = View.GONE
}

internal fun View.hideKeyboard() {
    (context.getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager)
        .hideSoftInputFromWindow(windowToken, 0)
}

internal fun View.showKeyboard() {
    // The view takes focus first so the input method has a focused view to show for.
    requestFocus()
    (context.getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager)
        .showSoftInput(this, InputMethodManager.SHOW_IMPLICIT)
}

internal fun View.showSnackbar(message: String) {
    Snackbar.make(this, message, Snackbar.LENGTH_LONG).show()
}
