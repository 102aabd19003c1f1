/*
 * Builds a KusAssistant from a document whose included list mixes chat messages and message
 * templates. The raw text is captured first, then the base model is parsed; an assistant-typed
 * data entry gets its id, the raw text and dialog and node ids, and its messages are linked to
 * templates by template id after all included entries are read. Other types are logged and give
 * null.
 */
package com.dranebex.core.adapters.moshi.chat

import com.dranebex.core.models.KusModel
import com.dranebex.core.models.KusModelType
import com.dranebex.core.models.KusObjectBaseModel
import com.dranebex.core.models.chat.KusAssistant
import com.dranebex.core.models.chat.KusChatMessage
import com.dranebex.core.models.chat.KusMessageTemplate
import com.dranebex.core.utils.log.KusLog
import com.squareup.moshi.FromJson
import com.squareup.moshi.JsonAdapter
import com.squareup.moshi.JsonReader
import java.io.IOException

internal class KusAssistantJsonAdapter {
    @FromJson
    @Throws(IOException::class)
    fun fromJson(
        jsonReader: JsonReader,
        kusAssistantAdapter: JsonAdapter<KusAssistant>,
        kusChatMessageAdapter: JsonAdapter<KusChatMessage>,
        kusObjectBaseModelAdapter: JsonAdapter<KusObjectBaseModel?>,
        kusMessageTemplateAdapter: JsonAdapter<KusMessageTemplate?>,
        jsonObjectAdapter: JsonAdapter<Any?>
    ): KusAssistant? {
        // peekJson reads a copy without advancing the reader, so the base-model parse below still
        // sees the whole document; the raw JSON is kept as re-serialized text.
        val jsonString = jsonObjectAdapter.toJson(jsonReader.peekJson().readJsonValue())
        val kusObjectBaseModel = kusObjectBaseModelAdapter.fromJson(jsonReader)
        val model = kusObjectBaseModel?.data
        return if (model != null  && model.type == KusModelType.ASSISTANT) {
            val assistant = kusAssistantAdapter.fromJsonValue(model.attributes)
            assistant?.id = model.id
            assistant?.rawJson = jsonString
            assistant?.dialog = model.relationships?.dialog?.data?.id ?: ""
            assistant?.node = model.relationships?.node?.data?.id ?: ""

            // Messages keep their template id so linking can wait until every template has been
            // seen, whichever comes first in included.
            val messageTemplatePairs = mutableListOf<Pair<KusChatMessage,kotlin.String?>>()
            val kusMessageTemplateMap = mutableMapOf<String, KusMessageTemplate?>()
            kusObjectBaseModel.included?.forEach { kusModel: KusModel ->
                when(kusModel.type) {
                    KusModelType.CHAT_MESSAGE -> {
                        kusChatMessageAdapter.fromJsonValue(kusModel.attributes)?.let { message ->
                            messageTemplatePairs.add(message to kusModel.relationships?.template?.data?.id)
                        }
                    }
                    KusModelType.TEMPLATE -> {
                        kusMessageTemplateAdapter.fromJsonValue(kusModel.attributes)?.apply {
                            id = kusModel.id
                        }?.let {
                            // Templates are keyed by entry id; a repeated id keeps the last one.
                            kusMessageTemplateMap[kusModel.id] = it
                        }
                    }
                    else -> {}
                }
            }
            // A message with no template id, or one not in the map, gets a null template; messages
            // keep their included order.
            assistant?.messages= messageTemplatePairs.map { messageTemplatePair ->
                messageTemplatePair.first.apply {
                    template = kusMessageTemplateMap[messageTemplatePair.second]
                }
            }
            assistant
        } else {
            KusLog.kusLogError("Error in conversion of KusAssistant object. Expected Document type is: assistant. Returned Document type is: ${model?.type}")
            null
        }
    }
}
