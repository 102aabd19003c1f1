/*
 * Converts a PubNub key pair between a JSON object and KusChatSetting.PubNubKeySet with Moshi.
 * fromJson reads both string fields in any order and builds the object only after the closing
 * brace. toJson writes the two fields back under the same names.
 */
package com.dranebex.core.models

import com.squareup.moshi.JsonAdapter
import com.squareup.moshi.JsonReader
import com.squareup.moshi.JsonWriter
import com.squareup.moshi.Moshi
import com.squareup.moshi.internal.Util

class KusChatSetting_PubNubKeySetJsonAdapter(moshi: Moshi) : JsonAdapter<KusChatSetting.PubNubKeySet>() {
    /**
     * The index of each name here is the branch number in fromJson: 0 is publishKey and 1 is
     * subscribeKey.
     */
    private val options: JsonReader.Options = JsonReader.Options.of("publishKey", "subscribeKey")
    private val stringAdapter: JsonAdapter<String> = moshi.adapter(String::class.java, emptySet(), "publishKey")

    override fun fromJson(reader: JsonReader): KusChatSetting.PubNubKeySet {
        reader.beginObject()
        var publishKey: String? = null
        var subscribeKey: String? = null
        while (reader.hasNext()) {
            when (reader.selectName(options)) {
                0 -> {
                    // An explicit JSON null fails at once, naming the field, instead of being
                    // treated as an absent key.
                    publishKey = stringAdapter.fromJson(reader) ?: throw Util.unexpectedNull("publishKey", "publishKey", reader)
                }

                1 -> {
                    subscribeKey = stringAdapter.fromJson(reader) ?: throw Util.unexpectedNull("subscribeKey", "subscribeKey", reader)
                }

                -1 -> {
                    // Names not in options give -1, and skipping both the name and its value lets
                    // unknown keys pass without breaking the read.
                    reader.skipName()
                    reader.skipValue()
                }

            }
        }
        reader.endObject()
        // A key never seen in the object is still null here and raises a missing-property error.
        return KusChatSetting.PubNubKeySet(
            publishKey = publishKey ?: throw Util.missingProperty("publishKey", "publishKey", reader),
            subscribeKey = subscribeKey ?: throw Util.missingProperty("subscribeKey", "subscribeKey", reader)
        )
    }

    override fun toJson(writer: JsonWriter, value: KusChatSetting.PubNubKeySet?) {
        // Null is never written; callers that need it must wrap the adapter with nullSafe().
        if (value == null) {
            throw NullPointerException("value was null! Wrap in .nullSafe() to write nullable values.")
        }
        writer.beginObject()
        writer.name("publishKey")
        stringAdapter.toJson(writer, value.publishKey)
        writer.name("subscribeKey")
        stringAdapter.toJson(writer, value.subscribeKey)
        writer.endObject()
    }

    override fun toString(): String = buildString(49) {
        append("GeneratedJsonAdapter(").append("KusChatSetting.PubNubKeySet").append(')')
    }
}
