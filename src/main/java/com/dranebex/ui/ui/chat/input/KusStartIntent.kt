/*
 * Pairs an intent to launch with the request code that identifies its result.
 */
package com.dranebex.ui.ui.chat.input

import android.content.Intent

internal data class KusStartIntent(val intent: Intent, val requestCode: Int)
