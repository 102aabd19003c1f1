package com.dranebex.core.adapters.moshi

import com.dranebex.core.models.KusIdentifiedCustomer
import com.dranebex.core.models.KusModelType
import com.dranebex.core.models.KusObjectBaseModel
import com.dranebex.core.utils.log.KusLog
import com.squareup.moshi.FromJson
import com.squareup.moshi.JsonAdapter
import com.squareup.moshi.JsonReader

/**
 * Adapter to convert Identity Models receiving from Dranebex APIs without using reflection
 */
class KusIdentityJsonAdapter {

    /**
     * Converts the data received from Dranebex APIs to KusIdentifiedCustomer Model
     *
     * @param jsonReader The contents of this reader will be consumed
     * @param kusIdentifiedCustomerAdapter Adapter to convert attributes of KusIdentifiedCustomer Model without
     *                                     using reflection
     * @param kusObjectBaseModelAdapter Adapter to convert KusObjectBaseModel
     */
    @FromJson
    fun fromJson(
        jsonReader: JsonReader,
        kusIdentifiedCustomerAdapter: JsonAdapter<KusIdentifiedCustomer>,
        kusObjectBaseModelAdapter: JsonAdapter<KusObjectBaseModel>
    ): KusIdentifiedCustomer? {


        // Need this step because `KusObjectBaseModel` adapter does not accept a JsonReader, and
        //, hence, we will not be able to pass on the trimmed JSON.
        val json = jsonReader.readJsonValue()

        // The base adapter reads only the envelope: type, id, attributes and relationships.
        val kusObject = kusObjectBaseModelAdapter.fromJsonValue(json)

        // check if the type of document is identity
        return if (kusObject?.data?.type == KusModelType.IDENTITY) {
            // Attributes are decoded separately because the envelope keeps them as a raw JSON
            // value.
            val kusIdentifiedCustomer =
                kusIdentifiedCustomerAdapter.fromJsonValue(kusObject.data.attributes)

            // Id, the raw document and the related customer id are copied from the envelope;
            // customerId stays null when the relationship is absent.
            kusIdentifiedCustomer?.apply {
                id = kusObject.data.id
                rawJson = json
                customerId = kusObject.data.relationships?.customer?.data?.id
            }
        } else {
            // Any type other than identity, or a null envelope, is logged and converted to null
            // rather than thrown.
            KusLog.kusLogError(
                "Error in conversion of Model object." +
                        " Expected Document type is: tracking_identity." +
                        " Returned Document type is: ${kusObject?.data?.type}"
            )
            null
        }
    }
}
