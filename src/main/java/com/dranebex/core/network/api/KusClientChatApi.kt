/*
 * Declares the Retrofit calls of the chat service: assistant start and messages, chat messages and
 * attachments, conversations, customer and conversation attributes, satisfaction responses, users
 * and identity. Each suspend function returns the parsed body, or throws on a network failure or
 * an error status. Callers such as KusChatProviderImpl therefore catch the exception and turn it
 * into KusResult.Error. Functions without a return type ignore the response body.
 */
package com.dranebex.core.network.api

import com.dranebex.core.models.KusIdentifiedCustomer
import com.dranebex.core.models.KusIdentityPostBody
import com.dranebex.core.models.chat.KusAssistant
import com.dranebex.core.models.chat.KusAssistantInitNetworkPostBody
import com.dranebex.core.models.chat.KusAssistantMessageNetworkPostBody
import com.dranebex.core.models.chat.KusChatAttachment
import com.dranebex.core.models.chat.KusChatAttachmentNetworkPostBody
import com.dranebex.core.models.chat.KusChatMessage
import com.dranebex.core.models.chat.KusChatMessageNetworkPostBody
import com.dranebex.core.models.chat.KusConversation
import com.dranebex.core.models.chat.KusConversationCreateNetworkPostBody
import com.dranebex.core.models.chat.KusConversationDescribeNetworkPostBody
import com.dranebex.core.models.chat.KusConversationEndNetworkPostBody
import com.dranebex.core.models.chat.KusCustomerDescribeAttributes
import com.dranebex.core.models.chat.KusDeliveredNetworkPostBody
import com.dranebex.core.models.chat.KusSatisfaction
import com.dranebex.core.models.chat.KusSatisfactionNetworkPostBody
import com.dranebex.core.models.chat.KusUser
import okhttp3.MultipartBody
import okhttp3.RequestBody
import retrofit2.http.Body
import retrofit2.http.GET
import retrofit2.http.Multipart
import retrofit2.http.POST
import retrofit2.http.PUT
import retrofit2.http.Part
import retrofit2.http.PartMap
import retrofit2.http.Path
import retrofit2.http.Query
import retrofit2.http.Url

internal interface KusClientChatApi {
    @POST(KusApiPaths.ASSISTANT_INIT)
    suspend fun getAssistant(@Body body: KusAssistantInitNetworkPostBody): KusAssistant

    @POST(KusApiPaths.ASSISTANT_MESSAGES)
    suspend fun postAssistantMessage(@Body body: KusAssistantMessageNetworkPostBody): KusChatMessage

    @POST(KusApiPaths.MESSAGES)
    suspend fun postChatMessage(@Body chatMessagePostBody: KusChatMessageNetworkPostBody): KusChatMessage

    @POST(KusApiPaths.ATTACHMENTS)
    suspend fun postChatAttachment(@Body body: KusChatAttachmentNetworkPostBody): KusChatAttachment

    @Multipart
    @POST
    suspend fun uploadAttachmentOnS3(
        @Url url: String,
        @PartMap fields: Map<String, @JvmSuppressWildcards RequestBody>,
        @Part file: MultipartBody.Part
    )

    @GET(KusApiPaths.MESSAGE_ATTACHMENT)
    suspend fun getAttachmentDetails(
        @Path("messageId") messageId: String,
        @Path("attachmentId") attachmentId: String
    ): KusChatAttachment

    /**
     * messageIds goes out as a single query string. The body defaults to a fresh
     * KusDeliveredNetworkPostBody, so callers only pass the ids.
     */
    @PUT(KusApiPaths.CONVERSATION_DELIVERED)
    suspend fun markAsDelivered(
        @Path("conversationId") conversationId: String,
        @Query("messageIds") messageIds: String,
        @Body body: KusDeliveredNetworkPostBody = KusDeliveredNetworkPostBody()
    )

    @GET(KusApiPaths.CONVERSATION)
    suspend fun getConversation(@Path("conversationId") conversationId: String): KusConversation

    /**
     * page and pageSize are sent unchanged. KusChatProviderImpl may still drop entries from the
     * returned page when history is turned off.
     */
    @GET(KusApiPaths.CONVERSATIONS)
    suspend fun getConversations(
        @Query("page") page: Int,
        @Query("pageSize") pageSize: Int
    ): List<KusConversation>

    @POST(KusApiPaths.CONVERSATIONS)
    suspend fun createConversation(@Body body: KusConversationCreateNetworkPostBody): KusConversation

    /**
     * Sends a PUT to the path that getConversation reads, and returns the updated conversation.
     */
    @PUT(KusApiPaths.CONVERSATION)
    suspend fun endConversation(
        @Path("conversationId") conversationId: String,
        @Body body: KusConversationEndNetworkPostBody
    ): KusConversation

    @PUT(KusApiPaths.CONVERSATION_DESCRIBE)
    suspend fun describeConversation(
        @Path("conversationId") conversationId: String,
        @Body body: KusConversationDescribeNetworkPostBody
    )

    @PUT(KusApiPaths.CUSTOMER_DESCRIBE)
    suspend fun describeCustomer(@Body body: KusCustomerDescribeAttributes)

    /**
     * Returns the stored satisfaction, which the provider then publishes on the conversation
     * channel.
     */
    @PUT(KusApiPaths.SATISFACTION_RESPONSE)
    suspend fun submitSatisfactionResponse(
        @Path("satisfactionId") satisfactionId: String,
        @Body body: KusSatisfactionNetworkPostBody
    ): KusSatisfaction

    @GET(KusApiPaths.USER)
    suspend fun getUser(@Path("userId") userId: String): KusUser

    /**
     * Exchanges a login token for the identified customer. KusChatProviderImpl.logIn calls it
     * before refreshing the tracking token.
     */
    @POST(KusApiPaths.TRACKING_IDENTITIES)
    suspend fun identify(@Body body: KusIdentityPostBody): KusIdentifiedCustomer
}
