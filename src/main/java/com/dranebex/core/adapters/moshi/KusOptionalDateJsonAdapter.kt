package com.dranebex.core.adapters.moshi

import com.google.gson.internal.bind.util.ISO8601Utils
import com.squareup.moshi.FromJson
import com.squareup.moshi.ToJson
import java.text.ParsePosition
import java.util.Date

/**
 * Adapter for converting dates to Long, without using reflection
 *
 * This will convert all dates to string format
 */
class KusOptionalDateJsonAdapter {
    /**
     * A non-null string always yields a value here; a malformed string throws.
     */
    @FromJson
    @KusOptionalDate
    fun fromJson(dateString: String): Long? {
        return ISO8601Utils.parse(dateString, ParsePosition(0)).time
    }

    @ToJson
    fun toJson(@KusOptionalDate timestamp: Long?): String {
        // A null timestamp is written as the epoch (0 ms), never omitted.
        return ISO8601Utils.format(Date(timestamp ?: 0))
    }

}
