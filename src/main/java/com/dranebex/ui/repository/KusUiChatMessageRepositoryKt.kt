package com.dranebex.ui.repository

/**
 * The URL must end on a character that is not sentence punctuation like a period or comma.
 */
internal val urlRegex = Regex("(https?)://[-a-zA-Z0-9+&@#/%?=~_|!:,.;]*[-a-zA-Z0-9+&@#/%=~_|]")
/**
 * Matches markdown image syntax.
 */
internal val imageRegex = Regex("!\\[.*]\\(.*\\)")
private const val TYPING_ENDED_DELAY = 5000L
