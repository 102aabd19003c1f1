/*
 * Converts KusSatisfactionScale to and from a JSON object with four required keys: labelHigh,
 * labelLow, type and options. The two labels share one String adapter, while type and options each
 * use their own delegate from Moshi. Reading rejects an explicit null on any key, rejects an
 * object that lacks any of the four keys, and skips unknown keys. Writing emits all four keys in
 * that order.
 */
package com.dranebex.core.models.chat

import com.squareup.moshi.JsonAdapter
import com.squareup.moshi.JsonReader
import com.squareup.moshi.JsonWriter
import com.squareup.moshi.Moshi
import com.squareup.moshi.internal.Util

class KusSatisfactionScaleJsonAdapter(
        moshi: Moshi
) : JsonAdapter<KusSatisfactionScale>() {

    private val options: JsonReader.Options = JsonReader.Options.of("labelHigh",
            "labelLow", "type", "options")

    private val stringAdapter: JsonAdapter<String> = moshi.adapter(String::class.java,
            emptySet(), "labelHigh")

    private val kusSatisfactionScaleTypeAdapter: JsonAdapter<KusSatisfactionScaleType> =
            moshi.adapter(KusSatisfactionScaleType::class.java, emptySet(), "type")

    private val intAdapter: JsonAdapter<Int> = moshi.adapter(Int::class.java,
            emptySet(), "options")

    override fun toString(): String = buildString(42) {
        append("GeneratedJsonAdapter(").append("KusSatisfactionScale").append(')') }

    override fun fromJson(reader: JsonReader): KusSatisfactionScale {
        var labelHigh: String? = null
        var labelLow: String? = null
        var type: KusSatisfactionScaleType? = null
        // This local shadows the options field, which is why the name lookup below refers to
        // this.options.
        var options: Int? = null
        reader.beginObject()
        while (reader.hasNext()) {
            when (reader.selectName(this.options)) {
                // A JSON null fails right here with unexpectedNull. A key that never appears fails
                // later, after endObject, with missingProperty. If a key repeats, the last value
                // read wins.
                0 -> labelHigh = this.stringAdapter.fromJson(reader) ?: throw Util.unexpectedNull("labelHigh",
                        "labelHigh", reader)
                1 -> labelLow = this.stringAdapter.fromJson(reader) ?: throw Util.unexpectedNull("labelLow",
                        "labelLow", reader)
                2 -> type = this.kusSatisfactionScaleTypeAdapter.fromJson(reader) ?: throw Util.unexpectedNull("type",
                        "type", reader)
                3 -> options = this.intAdapter.fromJson(reader) ?: throw Util.unexpectedNull("options_",
                        "options", reader)
                -1 -> {
                    reader.skipName()
                    reader.skipValue()
                }
            }
        }
        reader.endObject()
        // Every field must have been seen by this point. When several are absent, the check throws
        // on the first missing one in parameter order, so for an empty object it reports
        // labelHigh.
        return KusSatisfactionScale(
            labelHigh = labelHigh ?: throw Util.missingProperty("labelHigh", "labelHigh", reader),
            labelLow = labelLow ?: throw Util.missingProperty("labelLow", "labelLow", reader),
                    type = type ?: throw Util.missingProperty("type",
                            "type", reader),
                    options = options ?: throw Util.missingProperty("options_",
                            "options", reader)
                )
    }

    /**
     * Whether a non-null value is written depends only on the delegate adapters, because every
     * field is non-nullable and no key is ever left out.
     */
    override fun toJson(writer: JsonWriter, value: KusSatisfactionScale?) {
        if (value == null) {
            throw NullPointerException("value was null! Wrap in .nullSafe() to write nullable values.")
        }
        writer.beginObject()
        writer.name("labelHigh")
        this.stringAdapter.toJson(writer, value.labelHigh)
        writer.name("labelLow")
        this.stringAdapter.toJson(writer, value.labelLow)
        writer.name("type")
        this.kusSatisfactionScaleTypeAdapter.toJson(writer, value.type)
        writer.name("options")
        this.intAdapter.toJson(writer, value.options)
        writer.endObject()
    }
}
