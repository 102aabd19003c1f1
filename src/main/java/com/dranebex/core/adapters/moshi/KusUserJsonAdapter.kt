/*
 * Unwraps a user document: the value is read once into a tree and passed through the base-model
 * adapter, and a data entry of user type has its attributes parsed and gets the entry id and raw
 * value.
 */
package com.dranebex.core.adapters.moshi

import com.dranebex.core.models.KusModelType
import com.dranebex.core.models.KusObjectBaseModel
import com.dranebex.core.models.chat.KusUser
import com.dranebex.core.utils.log.KusLog
import com.squareup.moshi.FromJson
import com.squareup.moshi.JsonAdapter
import com.squareup.moshi.JsonReader
import java.io.IOException

internal class KusUserJsonAdapter {
    @FromJson
    @Throws(IOException::class)
    fun fromJson(
        jsonReader: JsonReader,
        kusUserAdapter: JsonAdapter<KusUser>,
        kusObjectBaseModelAdapter: JsonAdapter<KusObjectBaseModel?>
    ): KusUser? {
        val json = jsonReader.readJsonValue()
        val userBaseModel = kusObjectBaseModelAdapter.fromJsonValue(json)
        val userModel = userBaseModel?.data
        return if (userModel != null && userModel.type == KusModelType.USER) {
            val user = kusUserAdapter.fromJsonValue(userModel.attributes)
            user?.id = userModel.id
            user?.rawJson = json
            user
        } else {
            // A null or missing data entry also lands here, so the logged type may be null.
            KusLog.kusLogError("Error in conversion of Model object. Expected Document type is: user. Returned Document type is: ${userModel?.type}")
            null
        }
    }
}
