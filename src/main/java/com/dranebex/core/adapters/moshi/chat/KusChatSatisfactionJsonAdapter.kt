/*
 * Reads a satisfaction response envelope for Moshi into a KusSatisfaction. The result combines the
 * parsed response, the satisfaction form found among the included models and the conversation id
 * from the relationships. The document is captured as a generic value through a peeked reader
 * before the envelope adapter consumes the reader. That value is stored as rawJson on both the
 * result and its form.
 */
package com.dranebex.core.adapters.moshi.chat

import com.dranebex.core.models.KusModelType
import com.dranebex.core.models.KusObjectBaseModel
import com.dranebex.core.models.chat.KusSatisfaction
import com.dranebex.core.models.chat.KusSatisfactionForm
import com.dranebex.core.models.chat.KusSatisfactionResponse
import com.dranebex.core.utils.log.KusLog
import com.squareup.moshi.FromJson
import com.squareup.moshi.JsonAdapter
import com.squareup.moshi.JsonReader

class KusChatSatisfactionJsonAdapter {
    @FromJson
    fun fromJson(
        jsonReader: JsonReader,
        kusSatisfactionResponseAdapter: JsonAdapter<KusSatisfactionResponse>,
        kusSatisfactionFormAdapter: JsonAdapter<KusSatisfactionForm>,
        kusObjectBaseModelAdapter: JsonAdapter<KusObjectBaseModel?>,
        // Note: this is used to convert the original json without any transformation.
        jsonObjectAdapter: JsonAdapter<Any>
    ): KusSatisfaction? {
        val jsonKusSatisfaction = jsonReader.peekJson().readJsonValue()
        val kusObjectBaseModel = kusObjectBaseModelAdapter.fromJson(jsonReader)
        val kusModel = kusObjectBaseModel?.data

        // Only a data model of SATISFACTION_RESPONSE type is accepted; anything else is logged and
        // yields null, including a missing data part.
        return if (kusModel?.type == KusModelType.SATISFACTION_RESPONSE) {
            // A null response or a missing form does not stop the result from being built; those
            // fields are simply null.
            val satisfactionResponse = kusSatisfactionResponseAdapter.fromJsonValue(kusModel.attributes)
            var satisfactionForm: KusSatisfactionForm?= null
            // If several included models have SATISFACTION type, the last one wins. This holds
            // even when the last one fails to parse, which replaces an earlier form with null.
            kusObjectBaseModel?.included?.forEach { includedModel ->
                if(includedModel.type == KusModelType.SATISFACTION)
                    satisfactionForm = kusSatisfactionFormAdapter.fromJsonValue(includedModel.attributes)?.apply {
                        this.id = includedModel.id
                        this.rawJson = jsonKusSatisfaction
                    }
            }


            // conversationId is null when the response has no conversation relationship.
            KusSatisfaction(
                    id = kusModel.id,
                    rawJson = jsonKusSatisfaction,
                    response = satisfactionResponse,
                    form = satisfactionForm,
                    conversationId = kusModel.relationships?.conversation?.data?.id
            )
        } else {
            KusLog.kusLogError(
                errorMessage = "Error in conversion of Model object. Expected Document type is: satisfaction_response. Returned Document type is: ${kusModel?.type}"
            )
            null
        }
    }

}
