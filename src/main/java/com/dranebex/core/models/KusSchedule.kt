package com.dranebex.core.models

import com.dranebex.core.adapters.moshi.KusDate
import com.squareup.moshi.Json
import com.squareup.moshi.JsonClass

/**
 * Business hours: [hours] maps a day of the week (0 = Sunday) to its open periods, each a pair
 * of minutes since midnight [start, end) in [timezone].
 */
@JsonClass(generateAdapter = true)
data class KusSchedule(
    var id: String?,
    var rawJson: Any?,
    val name: String,
    val hours: Map<Int, List<List<Int>>>,
    val timezone: String,
    @Json(name = "default") val enabled: Boolean,
    var holidays: List<KusHoliday>?
) {
    /**
     * isOpen compares these dates with epoch milliseconds, both ends inclusive. A missing date
     * reads as 0.
     */
    @JsonClass(generateAdapter = true)
    data class KusHoliday(
        val name: String,
        @KusDate val startDate: Long = 0L,
        @KusDate val endDate: Long = 0L,
        val enabled: Boolean
    )
}
