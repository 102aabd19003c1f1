package com.dranebex.core.models

import com.squareup.moshi.Json
import com.squareup.moshi.JsonClass
import java.util.Calendar
import java.util.TimeZone

/**
 * A missing offhoursDisplay reads as KUS_OFFLINE. A missing key for any other non-null field
 * without a default fails parsing.
 */
@JsonClass(generateAdapter = true)
data class KusChatSetting(
    var id: String?,
    val widgetType: KusWidgetType,
    val teamName: String,
    val teamIconUrl: String?,
    val greeting: String?,
    @Json(name = "activeForm") val activeFormId: String?,
    val activeAssistant: String?,
    val enabled: Boolean,
    var kbId: String?,
    var brandId: String?,
    @Json(name = "offhoursDisplay") val availability: KusChatAvailability = KusChatAvailability.KUS_OFFLINE,
    @Json(name = "offhoursImageUrl") val offHoursImageUrl: String?,
    @Json(name = "offhoursMessage") val offHoursMessage: String?,
    val volumeControl: KusVolumeControlSetting?,
    @Json(name = "waitMessage") val defaultWaitMessage: String?,
    val closableChat: Boolean,
    val singleSessionChat: Boolean,
    val noHistory: Boolean,
    val showBrandingIdentifier: Boolean,
    val showTypingIndicatorCustomerWeb: Boolean,
    val showTypingIndicatorWeb: Boolean,
    val sharedPubNubKeySet: PubNubKeySet,
    val orgPubNubKeysets: List<PubNubKeySet>?,
    var rawJson: Any?
) {
    @JsonClass(generateAdapter = true)
    data class PubNubKeySet(
        val publishKey: String,
        val subscribeKey: String
    )

    /**
     * Push notifications go through the org's own PubNub key sets; without any there is none.
     */
    val isPushNotificationEnabled: Boolean
        get() = !orgPubNubKeysets.isNullOrEmpty()

    fun assistantId(): String? = activeAssistant

    /**
     * Disabled chat is [KusChatAvailability.KUS_DISABLED]. Otherwise chat is online inside the
     * schedule's hours (in its time zone, outside its enabled holidays) and follows the off-hours
     * display setting outside them. Without an enabled schedule chat is online.
     */
    fun isChatAvailable(schedule: KusSchedule?): KusChatAvailability {
        // Disabled wins over any schedule or holiday.
        if (!enabled) return KusChatAvailability.KUS_DISABLED
        if (schedule == null || !schedule.enabled) return KusChatAvailability.KUS_ONLINE
        // Outside hours the result is the off-hours setting, which may itself be KUS_ONLINE.
        return if (schedule.isOpen(System.currentTimeMillis())) KusChatAvailability.KUS_ONLINE else availability
    }
}

/**
 * How the chat widget is shown; not read by the library.
 */
@JsonClass(generateAdapter = false)
enum class KusWidgetType {
    @Json(name = "chat") CHAT,
    @Json(name = "kb") KB,
    @Json(name = "chat_kb") CHAT_KB
}

@JsonClass(generateAdapter = false)
enum class KusChatAvailability {
    @Json(name = "online") KUS_ONLINE,
    @Json(name = "offline") KUS_OFFLINE,
    @Json(name = "disabled") KUS_DISABLED
}

/**
 * now is epoch milliseconds. An enabled holiday closes the whole range, both ends included, before
 * hours are checked.
 */
internal fun KusSchedule.isOpen(now: Long): Boolean {
    if (holidays.orEmpty().any { it.enabled && now in it.startDate..it.endDate }) return false
    // TimeZone.getTimeZone falls back to GMT for an id it does not know.
    val calendar = Calendar.getInstance(TimeZone.getTimeZone(timezone)).apply { timeInMillis = now }
    // Calendar numbers SUNDAY as 1, so Sunday to Saturday map to 0 to 6, matching the keys of
    // hours.
    val day = calendar.get(Calendar.DAY_OF_WEEK) - Calendar.SUNDAY
    // For example, 14:30 gives 14 * 60 + 30 = 870.
    val minute = calendar.get(Calendar.HOUR_OF_DAY) * 60 + calendar.get(Calendar.MINUTE)
    // Periods are half-open: [540, 1020] is open from 09:00 until just before 17:00. A missing day
    // or a pair not of two values counts as closed.
    return hours[day].orEmpty().any { it.size == 2 && minute >= it[0] && minute < it[1] }
}
