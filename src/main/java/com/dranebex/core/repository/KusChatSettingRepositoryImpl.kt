/*
 * Caches chat settings and a business schedule fetched from the public chat API, and combines them
 * to report whether chat is available. Each fetch runs on the injected dispatcher, logs its
 * attempt, and wraps the response or any exception in a KusResult. Only successful results are
 * cached, so a failed fetch is retried on the next call. clear() drops both caches so later calls
 * go back to the server.
 */
package com.dranebex.core.repository

import com.dranebex.core.DranebexCore
import com.dranebex.core.exception.KusApplicationException
import com.dranebex.core.models.KusChatAvailability
import com.dranebex.core.models.KusChatSetting
import com.dranebex.core.models.KusResult
import com.dranebex.core.models.KusSchedule
import com.dranebex.core.network.api.KusPublicChatApi
import com.dranebex.core.utils.log.KusLog
import kotlinx.coroutines.CoroutineDispatcher
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

internal class KusChatSettingRepositoryImpl(
    private val service: KusPublicChatApi,
    private val ioDispatcher: CoroutineDispatcher = Dispatchers.IO,
    private var chatSettings: KusResult<KusChatSetting>? = null,
    private var businessSchedule: KusResult<KusSchedule>? = null
) : KusChatSettingRepository {

    override fun clear() {
        chatSettings = null
        businessSchedule = null
    }

    /**
     * Always calls the server, even when a schedule is cached, and replaces the cache on success.
     */
    override suspend fun fetchBusinessSchedule(scheduleId: String): KusResult<KusSchedule> =
        withContext(ioDispatcher) {
            try {
                KusLog.kusLogDebug("Fetching Business Schedule from server with id $scheduleId")
                service.getScheduleWithHoliday(scheduleId).let {
                    KusResult.Success(it).also { businessSchedule = it }
                }
            } catch (e: Exception) {
                KusLog.kusLogError("Error while fetching Business Schedule from server", e)
                KusResult.Error(e)
            }
        }

    private suspend fun fetchChatSettings(): KusResult<KusChatSetting> =
        withContext(ioDispatcher) {
            // Checked again here because isChatAvailable calls this method directly rather than
            // through getChatSettings.
            chatSettings?.let { return@withContext it }
            try {
                KusLog.kusLogDebug("Fetching Chat settings from server")
                // A configured brandId selects the brand-specific endpoint; otherwise the general
                // settings endpoint is used.
                val brandId = DranebexCore.dranebexOptions?.brandId
                val data = if (brandId != null)
                    service.getChatSettingsForBrandId(brandId)
                else
                    service.getChatSettings()

                KusResult.Success(data).also { chatSettings = it }
            } catch (e: Exception) {
                KusLog.kusLogError("Error while fetching Chat Settings from server", e)
                KusResult.Error(e)
            }
        }

    override suspend fun getChatSettings(): KusResult<KusChatSetting> =
        chatSettings ?: fetchChatSettings()

    private suspend fun getOrFetchBusinessSchedule(): KusResult<KusSchedule> =
        businessSchedule ?: fetchBusinessSchedule(
            DranebexCore.dranebexOptions?.businessScheduleId ?: "default"
        )

    override suspend fun isChatAvailable(): KusResult<KusChatAvailability> =
        withContext(ioDispatcher) {
            val chatSettings = fetchChatSettings()
            val scheduleResult = getOrFetchBusinessSchedule()

            // Only a settings failure aborts; a failed schedule still proceeds, passing its
            // dataOrNull to isChatAvailable.
            if (chatSettings !is KusResult.Success) {
                return@withContext KusResult.Error(KusApplicationException("Error fetching chat settings for isChatAvailable"))
            }

            val data = chatSettings.data.isChatAvailable(scheduleResult.dataOrNull)
            KusResult.Success(data)
        }

}
