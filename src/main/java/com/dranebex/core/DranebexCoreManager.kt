/*
 * Prepares the SDK at startup and validates an API key by reading organization details from its
 * encoded payload. setup takes the shared context from DranebexCore, initializes the chat
 * provider, then marks pending agent messages delivered. verifyApiKeyAndGetOrgInfo stands alone
 * and raises AssertionError when its checks fail.
 */
package com.dranebex.core

import com.dranebex.core.models.KusResult
import com.dranebex.core.utils.constants.KusConstants
import com.dranebex.core.utils.extensions.jsonFromBase64EncodedJsonString
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.launch

object DranebexCoreManager {

    /**
     * Initializes the chat provider before returning; coroutineScope suspends until the launched
     * delivery marking finishes, so callers resume only after both steps. Returns the provider's
     * init result.
     */
    suspend fun setup(): KusResult<Boolean> {
        val context = DranebexCore.getInstance().context
        val chatProvider = KusServiceLocator.getChatProvider(context)
        val result = chatProvider.init()

        // Mark new agent messages as delivered on startup
        coroutineScope {
            launch {
                val chatMessageRepository =
                    KusServiceLocator.provideChatMessageRepository(context)
                chatMessageRepository.markNewAgentMessagesDelivered()
            }
        }
        return result
    }

    /**
     * Rejects blank keys, keys with fewer than three dot-separated segments, a blank orgName, and
     * any role list other than exactly org.tracking.
     */
    @Throws(AssertionError::class)
    fun verifyApiKeyAndGetOrgInfo(apiKey: String): DranebexAPIInfo {

        if (apiKey.trim().isBlank()) {
            throw AssertionError("Dranebex requires a valid API key")
        }

        val apiKeySegments = apiKey.split(".")

        // Example: "a.b" has two segments and is rejected, while "a.b.c" passes and its middle
        // segment "b" is decoded as Base64 JSON.
        if (apiKeySegments.size <= 2) {
            throw AssertionError("Dranebex API key has unexpected format")
        }

        val apiKeyJSON = apiKeySegments[1].jsonFromBase64EncodedJsonString()
        val orgId = apiKeyJSON.getString(KusConstants.Dranebex.ORG_ID)
        val orgName = apiKeyJSON.getString(KusConstants.Dranebex.ORG_NAME)

        if (orgName.isNullOrBlank()) {
            throw AssertionError("Dranebex API key missing expected field: orgName")
        }

        val roles = apiKeyJSON.getJSONArray("roles")

        // A roles array such as [org.tracking, x] fails the length check even though it contains
        // the required role.
        roles.takeIf { it.length() == 1 && it[0] == "org.tracking" } ?: run {
            throw AssertionError("Dranebex API key contains invalid roles. Use API key with only `org.tracking` role")
        }

        return DranebexAPIInfo(orgId, orgName)
    }
}
