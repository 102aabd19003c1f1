/*
 * Fetches chat settings, either the default ones or those of a given brand, and a business
 * schedule including its holidays.
 */
package com.dranebex.core.network.api

import com.dranebex.core.models.KusChatSetting
import com.dranebex.core.models.KusSchedule
import retrofit2.http.GET
import retrofit2.http.Path

internal interface KusPublicChatApi {
    @GET(KusApiPaths.CHAT_SETTINGS)
    suspend fun getChatSettings(): KusChatSetting

    @GET(KusApiPaths.CHAT_SETTINGS_BRAND)
    suspend fun getChatSettingsForBrandId(@Path("brandId") brandId: String): KusChatSetting

    @GET(KusApiPaths.SCHEDULE)
    suspend fun getScheduleWithHoliday(@Path("scheduleId") scheduleId: String): KusSchedule
}
