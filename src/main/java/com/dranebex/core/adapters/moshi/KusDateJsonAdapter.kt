package com.dranebex.core.adapters.moshi

import com.google.gson.internal.bind.util.ISO8601Utils
import com.squareup.moshi.FromJson
import com.squareup.moshi.ToJson
import java.text.ParsePosition
import java.util.Date

/**
 * Adapter to convert Dates receiving from Dranebex APIs without using reflection
 */
class KusDateJsonAdapter {

    /**
     * Converts the date string coming from server to a Epoch Timestamp
     */
    @FromJson
    @KusDate
    fun fromJson(dateString: String): Long {
        // Parsing starts at index zero; a malformed string makes ISO8601Utils throw instead of
        // returning a value.
        return ISO8601Utils.parse(dateString, ParsePosition(0)).time
    }

    /**
     * Converts the time given by the user to a date string which Dranebex Servers can parse
     *
     * Example: 2017-10-11T19:57:22.872Z
     */
    @ToJson
    fun toJson(@KusDate timestamp: Long): String {
        // Timestamp is milliseconds since the epoch, formatted as ISO 8601 by ISO8601Utils.
        return ISO8601Utils.format(Date(timestamp))
    }
}
