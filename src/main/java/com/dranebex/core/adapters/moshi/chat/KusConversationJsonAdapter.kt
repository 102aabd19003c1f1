/*
 * Two Moshi @FromJson overloads turn wrapped JSON documents into KusConversation objects, and
 * Moshi picks one by the requested type, either a list or a single conversation. Each overload
 * first copies the whole document to a JSON string through a peeked reader. It then parses the
 * wrapper and decodes each chat-session resource's attributes with the delegate conversation
 * adapter. Finally it fills in the resource id, the merged-to id and the brand id from the
 * relationships, and attaches the copied JSON.
 */
package com.dranebex.core.adapters.moshi.chat

import com.dranebex.core.models.KusArrayBaseModel
import com.dranebex.core.models.KusModelType
import com.dranebex.core.models.KusObjectBaseModel
import com.dranebex.core.models.chat.KusConversation
import com.dranebex.core.utils.log.KusLog
import com.squareup.moshi.FromJson
import com.squareup.moshi.JsonAdapter
import com.squareup.moshi.JsonReader

/**
 * This class implements the [FromJson] methods for KusConversation that help Moshi construct our
 * conversation object.
 *
 */
class KusConversationJsonAdapter {
    @FromJson
    fun fromJson(
        jsonReader: JsonReader,
        kusConversationAdapter: JsonAdapter<KusConversation>,
        kusArrayBaseModelAdapter: JsonAdapter<KusArrayBaseModel>,
        jsonObjectAdapter: JsonAdapter<Any>,
    ): List<KusConversation>? {
        // The raw JSON of the whole response is stored on every parsed conversation.
        val rawJson = jsonObjectAdapter.toJson(jsonReader.peekJson().readJsonValue())
        // peekJson left the reader where it was, so the wrapper adapter reads the same document
        // again from its start.
        val kusArrayBaseModelMaybe: KusArrayBaseModel? = kusArrayBaseModelAdapter.fromJson(jsonReader)

        val conversations: MutableList<KusConversation>? =
            kusArrayBaseModelMaybe?.data?.let { models ->
                mutableListOf<KusConversation>().apply {
                    models.forEach {
                        // Entries of any other type are skipped without logging.
                        if (it.type === KusModelType.CHAT_SESSION) {
                            // A failing entry is logged and dropped so the rest still parse; three
                            // entries where the second throws yield a list of two.
                            try {
                                kusConversationAdapter.fromJsonValue(it.attributes)?.apply {
                                    id = it.id
                                    // When relationships or mergedTo is missing, mergedTo ends up
                                    // null rather than failing.
                                    mergedTo = it.relationships?.mergedTo?.data?.id
                                    brandId = it.relationships?.brand?.data?.id
                                    this.rawJson = rawJson
                                }?.apply {
                                    add(this)
                                }
                            } catch (ex: Exception) {
                                KusLog.kusLogError(
                                    "Error in conversion of conversation object",
                                    ex,
                                )
                            }
                        }
                    }
                }
            } ?: run {
                // Null is returned only when the wrapper or its data is missing; an empty data
                // array gives an empty list.
                KusLog.kusLogError("Error in conversion of List<KusConversation>")
                null
            }

        return conversations
    }
    @FromJson
    fun fromJson(
        jsonReader: JsonReader,
        kusConversationAdapter: JsonAdapter<KusConversation>,
        kusObjectBaseModelAdapter: JsonAdapter<KusObjectBaseModel>,
        jsonObjectAdapter: JsonAdapter<Any>,
    ): KusConversation? {
        // Unlike the list overload, there is no try here, so exceptions from the delegate adapters
        // reach the caller.
        return jsonObjectAdapter.toJson(jsonReader.peekJson().readJsonValue()).let { rawJson ->
            val data = kusObjectBaseModelAdapter.fromJson(jsonReader)?.data
                ?: return kusConversationAdapter.fromJson(rawJson)
            // This point is reached only when data was present; without it, the whole document is
            // parsed as a flat conversation.
            val conversation: KusConversation? =
                if (data.type === KusModelType.CHAT_SESSION) {
                    kusConversationAdapter.fromJsonValue(data.attributes)?.apply {
                        id = data.id
                        mergedTo = data.relationships?.mergedTo?.data?.id
                        brandId = data.relationships?.brand?.data?.id
                        this.rawJson = rawJson
                    }
                } else {
                    // A wrong resource type makes the result null instead of a partly filled
                    // conversation.
                    KusLog.kusLogError(
                        "Error in conversion of Model object. Expected Document type is: chat_session. Returned Document type is: ${data.type}",
                    )
                    null
                }

            conversation
        }
    }
}
