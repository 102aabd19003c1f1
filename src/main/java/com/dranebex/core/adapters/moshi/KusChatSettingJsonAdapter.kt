/*
 * Moshi adapter that turns a wrapped chat_settings document into a KusChatSetting. It parses the
 * envelope with the base-model adapter, then parses only its attributes with the setting adapter.
 * It copies the id, the kb and brand relationship ids, and the raw value onto the result.
 */
package com.dranebex.core.adapters.moshi

import com.dranebex.core.models.KusChatSetting
import com.dranebex.core.models.KusModelType
import com.dranebex.core.models.KusObjectBaseModel
import com.dranebex.core.utils.log.KusLog
import com.squareup.moshi.FromJson
import com.squareup.moshi.JsonAdapter
import com.squareup.moshi.JsonReader

class KusChatSettingJsonAdapter {

    @FromJson
    fun fromJson(
        jsonReader: JsonReader,
        kusChatSettingAdapter: JsonAdapter<KusChatSetting>,
        kusObjectBaseModelAdapter: JsonAdapter<KusObjectBaseModel>
    ): KusChatSetting? {

        // Reading into a plain value lets the same JSON be parsed twice, once as the envelope and
        // once as its attributes.
        val json = jsonReader.readJsonValue()

        val kusObject = kusObjectBaseModelAdapter.fromJsonValue(json)

        return if (kusObject?.data?.type == KusModelType.CHAT_SETTINGS) {
            val chatSetting =
                kusChatSettingAdapter.fromJsonValue(kusObject.data.attributes)

            chatSetting?.apply {
                id = kusObject.data.id
                kbId = kusObject.data.relationships?.kb?.data?.id
                brandId =
                    kusObject.data.relationships?.brand?.data?.id
                rawJson = json
            }
        } else {
            KusLog.kusLogError(
                "Error in conversion of Model object." +
                    " Expected Document type is: chat_settings." +
                    " Returned Document type is: ${kusObject?.data?.type}"
            )
            // A missing or different type yields null instead of throwing.
            null
        }
    }
}
