/*
 * Reads a satisfaction form for Moshi from an envelope whose data model has SATISFACTION type.
 * When the envelope has no data part, it reads the plain form object itself instead. The document
 * is first captured as a generic value through a peeked reader, so the envelope adapter can still
 * consume the real reader afterwards.
 */
package com.dranebex.core.adapters.moshi.chat

import com.dranebex.core.models.KusModelType
import com.dranebex.core.models.KusObjectBaseModel
import com.dranebex.core.models.chat.KusSatisfactionForm
import com.dranebex.core.utils.log.KusLog
import com.squareup.moshi.FromJson
import com.squareup.moshi.JsonAdapter
import com.squareup.moshi.JsonReader

/* Satisfaction form json parser.
* Json parser for any data package response that contains a satisfaction form.
* */
class KusChatSatisfactionFormJsonAdapter {

    @FromJson
    fun fromJson(
        jsonReader: JsonReader,
        kusSatisfactionFormAdapter: JsonAdapter<KusSatisfactionForm>,
        kusObjectBaseModelAdapter: JsonAdapter<KusObjectBaseModel?>
    ): KusSatisfactionForm? {
        val jsonKusSatisfaction = jsonReader.peekJson().readJsonValue()
        val kusObjectBaseModel = kusObjectBaseModelAdapter.fromJson(jsonReader)

        // Without a data part, the captured value is parsed whole as the form, and id and rawJson
        // are left to whatever the form adapter sets.
        if (kusObjectBaseModel?.data == null) {
            return kusSatisfactionFormAdapter.fromJsonValue(jsonKusSatisfaction)
        }

        val kusModel = kusObjectBaseModel.data
        // Any other model type is logged and yields null. A matching model stores the captured
        // generic value, not a JSON string, as rawJson.
        return if (kusModel?.type == KusModelType.SATISFACTION) {
            kusSatisfactionFormAdapter.fromJsonValue(kusModel.attributes)
                ?.apply {
                    this.id = kusModel.id
                    this.rawJson = jsonKusSatisfaction
                }
        } else {
            KusLog.kusLogError(
                errorMessage = "Error in conversion of Model object. Expected Document type is: satisfaction. Returned Document type is: ${kusModel?.type}"
            )
            null
        }
    }
}
