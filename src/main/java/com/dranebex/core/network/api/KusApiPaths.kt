/*
 * Collects the service paths as compile-time constants so they can be used inside the Retrofit
 * annotations of the API interfaces. Segments in braces are placeholders filled from the @Path
 * parameter of the same name, for example {conversationId} in CONVERSATION_DELIVERED.
 */
package com.dranebex.core.network.api

/**
 * Every path of the chat service, relative to the base URL (which has no path and no trailing slash).
 */
internal object KusApiPaths {
    const val TRACKING_TOKEN_CURRENT = "c/v1/tracking/tokens/current"
    const val TRACKING_IDENTITIES = "c/v1/tracking/identities"
    const val CHAT_SETTINGS = "c/v1/chat/settings"
    /**
     * {brandId} is filled by getChatSettingsForBrandId, while CHAT_SETTINGS serves the settings
     * without a brand.
     */
    const val CHAT_SETTINGS_BRAND = "c/v1/chat/settings/brands/{brandId}"
    const val SCHEDULE = "c/v1/chat/schedules/{scheduleId}"
    const val KB_ROOT_CATEGORY = "c/v1/kb/categories/root"
    const val KB_CATEGORY = "c/v1/kb/categories/{categoryId}"
    const val KB_ARTICLE = "c/v1/kb/articles/{articleId}"
    const val KB_SEARCH = "c/v1/kb/search"
    const val PUBNUB_AUTH = "c/v1/pubnub/auth"
    const val ASSISTANT_INIT = "c/v1/chat/assistants/init"
    const val ASSISTANT_MESSAGES = "c/v1/chat/assistants/messages"
    const val MESSAGES = "c/v1/chat/messages"
    const val ATTACHMENTS = "c/v1/chat/attachments"
    /**
     * Needs both ids, which getAttachmentDetails supplies.
     */
    const val MESSAGE_ATTACHMENT = "c/v1/chat/messages/{messageId}/attachments/{attachmentId}"
    const val CONVERSATIONS = "c/v1/chat/conversations"
    /**
     * The same path is read by getConversation (GET) and updated by endConversation (PUT).
     */
    const val CONVERSATION = "c/v1/chat/conversations/{conversationId}"
    const val CONVERSATION_DESCRIBE = "c/v1/chat/conversations/{conversationId}/describe"
    const val CONVERSATION_DELIVERED = "c/v1/chat/conversations/{conversationId}/delivered"
    const val CUSTOMER_DESCRIBE = "c/v1/chat/customers/current/describe"
    const val SATISFACTION_RESPONSE = "c/v1/chat/satisfaction-responses/{satisfactionId}"
    const val USER = "c/v1/users/{userId}"
}
