/*
 * Unwraps a tracking-token document: the value is read once into a tree and parsed by the
 * base-model adapter, and a data entry of tracking-token type has its attributes parsed and is
 * given the entry id, the raw value and a customer id; any other type is logged and null returned.
 */
package com.dranebex.core.adapters.moshi

import com.dranebex.core.models.KusModelType
import com.dranebex.core.models.KusObjectBaseModel
import com.dranebex.core.models.KusTrackingToken
import com.dranebex.core.utils.log.KusLog
import com.squareup.moshi.FromJson
import com.squareup.moshi.JsonAdapter
import com.squareup.moshi.JsonReader
import java.io.IOException

internal class KusTrackingTokenJsonAdapter {
    @FromJson
    @Throws(IOException::class)
    fun fromJson(
        jsonReader: JsonReader,
        kusTrackingTokenAdapter: JsonAdapter<KusTrackingToken>,
        kusObjectBaseModelAdapter: JsonAdapter<KusObjectBaseModel?>
    ): KusTrackingToken? {
        val json = jsonReader.readJsonValue()
        val trackingTokenObjectModel = kusObjectBaseModelAdapter.fromJsonValue(json)
        val trackingTokenModel = trackingTokenObjectModel?.data
        return if (trackingTokenModel != null && trackingTokenModel.type == KusModelType.TRACKING_TOKEN) {
            val trackingToken = kusTrackingTokenAdapter.fromJsonValue(trackingTokenModel.attributes)
            trackingToken?.id = trackingTokenModel.id
            trackingToken?.rawJson = json
            // The customer id comes from the customer relationship and stays null when any link on
            // that path is missing.
            trackingToken?.customerId = trackingTokenModel.relationships?.customer?.data?.id

            trackingToken
        } else {
            KusLog.kusLogError("Error in conversion of Model object. Expected Document type is: tracking_token. Returned Document type is: ${trackingTokenModel?.type}")
            null
        }
    }
}
