/*
 * Declares chat-setting calls, where settings, availability and a business schedule by id come
 * back as KusResult, and clear() is the one member that does not suspend.
 */
package com.dranebex.core.repository

import com.dranebex.core.models.KusChatAvailability
import com.dranebex.core.models.KusChatSetting
import com.dranebex.core.models.KusResult
import com.dranebex.core.models.KusSchedule

internal interface KusChatSettingRepository {
    fun clear()
    suspend fun fetchBusinessSchedule(scheduleId: String): KusResult<KusSchedule>
    suspend fun getChatSettings(): KusResult<KusChatSetting>
    suspend fun isChatAvailable(): KusResult<KusChatAvailability>
}
