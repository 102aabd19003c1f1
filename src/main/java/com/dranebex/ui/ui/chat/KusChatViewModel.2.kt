package com.dranebex.ui.ui.chat

/**
 * Interval in milliseconds, 3000 ms = 3 seconds, used when sending the typing status again.
 */
private const val RESEND_TYPING_STATUS_DELAY = 3000L
