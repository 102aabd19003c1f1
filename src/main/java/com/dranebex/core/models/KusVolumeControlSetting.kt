package com.dranebex.core.models

import com.squareup.moshi.JsonAdapter
import com.squareup.moshi.JsonClass
import com.squareup.moshi.JsonReader
import com.squareup.moshi.JsonWriter

/**
 * The volume-control block of the chat settings, kept as the JSON value it was sent as.
 */
@JsonClass(generateAdapter = true)
data class KusVolumeControlSetting(val rawJson: Any?)

/**
 * Passes the JSON value through unchanged both ways. JSON null gives a setting holding null, and a
 * null setting writes null.
 */
class KusVolumeControlSettingJsonAdapter : JsonAdapter<KusVolumeControlSetting>() {
    override fun fromJson(reader: JsonReader): KusVolumeControlSetting =
        KusVolumeControlSetting(reader.readJsonValue())

    override fun toJson(writer: JsonWriter, value: KusVolumeControlSetting?) {
        writer.jsonValue(value?.rawJson)
    }
}
