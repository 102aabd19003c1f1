/*
 * Unwraps a schedule document: the value is read once, passed through the base-model adapter, and
 * a schedule-typed data entry has its attributes parsed, then gets its id, the raw value and
 * holidays parsed from included entries; anything else is logged and gives null.
 */
package com.dranebex.core.adapters.moshi

import com.dranebex.core.models.KusModelType
import com.dranebex.core.models.KusObjectBaseModel
import com.dranebex.core.models.KusSchedule
import com.dranebex.core.utils.log.KusLog
import com.squareup.moshi.FromJson
import com.squareup.moshi.JsonAdapter
import com.squareup.moshi.JsonReader
import java.io.IOException

internal class KusScheduleJsonAdapter {
    @FromJson
    @Throws(IOException::class)
    fun fromJson(
        jsonReader: JsonReader,
        scheduleAdapter: JsonAdapter<KusSchedule>,
        holidayAdapter: JsonAdapter<KusSchedule.KusHoliday>,
        objectBaseModelAdapter: JsonAdapter<KusObjectBaseModel?>,
    ): KusSchedule? {
        // Reading the value into a tree lets the same input be parsed twice and also kept as
        // rawJson.
        val json = jsonReader.readJsonValue()
        val objectBaseModel = objectBaseModelAdapter.fromJsonValue(json)
        val model = objectBaseModel?.data
        return if (model != null && model.type == KusModelType.SCHEDULE) {
            val schedule = scheduleAdapter.fromJsonValue(model.attributes)
            schedule?.id = model.id
            schedule?.rawJson = json
            if (objectBaseModel.included != null) {
                // Entries of other types and holidays that parse to null are dropped, so an
                // included list holding only non-holiday entries sets holidays to an empty list.
                val holidays = objectBaseModel.included!!.mapNotNull { included ->
                    if (included.type == KusModelType.HOLIDAY) {
                        holidayAdapter.fromJsonValue(included.attributes)
                    } else {
                        null
                    }
                }
                // Holidays are only assigned when there is at least one included entry
                if (objectBaseModel.included!!.isNotEmpty()) {
                    schedule?.holidays = holidays
                }
            }
            schedule
        } else {
            KusLog.kusLogError("Error in conversion of Model object. Expected Document type is: schedules. Returned Document type is: ${model?.type}")
            null
        }
    }
}
