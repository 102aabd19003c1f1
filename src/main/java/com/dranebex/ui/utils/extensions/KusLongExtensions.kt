/*
 * Turns epoch-millisecond timestamps into relative text using Android's DateUtils.
 */
package com.dranebex.ui.utils.extensions

import android.content.Context
import android.text.format.DateUtils
import java.util.Calendar

internal fun Long?.getConversationTimestamp(): String {
    // A null timestamp becomes 0, which is the epoch.
    return DateUtils.getRelativeTimeSpanString(this ?: 0L).toString()
}

internal fun Long.messageTimeStampText(context: Context): CharSequence {
    // Zero is treated as the current time.
    val time = if (this == 0L) Calendar.getInstance().timeInMillis else this
    // Day resolution with a week transition, so times older than a week show as absolute dates.
    return DateUtils.getRelativeDateTimeString(
        context,
        time,
        DateUtils.DAY_IN_MILLIS,
        DateUtils.WEEK_IN_MILLIS,
        0
    )
}
