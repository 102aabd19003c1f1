/*
 * Converts KusKObjectAction to and from a JSON object with five string fields. Reading maps each
 * name through options to an index and fills local variables. It rejects explicit nulls for
 * titleText, value and valueType but allows them for detailsText and imageUrl. The object is built
 * through the cached Kotlin synthetic default-argument constructor, with mask0 recording whether
 * valueType was supplied. Writing emits all five names in a fixed order.
 */
package com.dranebex.core.models.chat

import com.squareup.moshi.JsonAdapter
import com.squareup.moshi.JsonReader
import com.squareup.moshi.JsonWriter
import com.squareup.moshi.Moshi
import com.squareup.moshi.internal.Util
import java.lang.reflect.Constructor

class KusKObjectActionJsonAdapter(moshi: Moshi) : JsonAdapter<KusKObjectAction>() {

    private val options: JsonReader.Options =
            JsonReader.Options.of("titleText", "detailsText", "imageUrl", "value", "valueType")

    private val stringAdapter: JsonAdapter<String> =
            moshi.adapter(String::class.java, emptySet(), "titleText")

    /**
     * Moshi's String adapter handles JSON null either way; the nullable type here only means no
     * null check follows the read.
     */
    private val nullableStringAdapter: JsonAdapter<String?> =
            moshi.adapter(String::class.java, emptySet(), "detailsText")

    @Volatile
    private var constructorRef: Constructor<KusKObjectAction>? = null

    override fun toString(): String = "GeneratedJsonAdapter(KusKObjectAction)"

    override fun fromJson(reader: JsonReader): KusKObjectAction {

        var titleText: String? = null
        var detailsText: String? = null
        var imageUrl: String? = null
        var value: String? = null
        var valueType: String? = null
        // Starts at -1 with every bit set; only bit 4, for valueType, is ever cleared in this
        // loop.
        var mask0 = -1
        reader.beginObject()
        while (reader.hasNext()) {
            // selectName returns the name's index in options, from 0 for titleText to 4 for
            // valueType, or -1 for a name not listed.
            when (reader.selectName(options)) {
                0 -> {
                    titleText = stringAdapter.fromJson(reader) ?: throw Util.unexpectedNull("titleText", "titleText", reader)
                    // non-null
                }
                1 -> {
                    detailsText = nullableStringAdapter.fromJson(reader)
                }
                2 -> {
                    imageUrl = nullableStringAdapter.fromJson(reader)
                }
                3 -> {
                    value = stringAdapter.fromJson(reader) ?: throw Util.unexpectedNull("value_", "value", reader)
                }
                4 -> {
                    valueType = stringAdapter.fromJson(reader) ?: throw Util.unexpectedNull("valueType", "valueType", reader)
                    // non-null

                    mask0 = mask0 and 0xffffffef.toInt()
                }
                -1 -> {
                    // Unknown name, skip it.
                    reader.skipName()
                    reader.skipValue()
                }
            }
        }
        reader.endObject()
        val localConstructorRef =
                this.constructorRef ?: KusKObjectAction::class.java.getDeclaredConstructor(String::class.java, String::class.java, String::class.java, String::class.java, String::class.java, Int::class.javaPrimitiveType, Util.DEFAULT_CONSTRUCTOR_MARKER)
                        .also { this.constructorRef = it }
        // titleText and value must have appeared, or missingProperty is thrown. valueType may
        // still be null here, because a set bit 4 makes the constructor substitute its default.
        return localConstructorRef.newInstance(
                titleText ?: throw Util.missingProperty("titleText", "titleText", reader),
                detailsText,
                imageUrl,
                value ?: throw Util.missingProperty("value_", "value", reader),
                valueType,
                mask0,
                null
        )
    }

    override fun toJson(writer: JsonWriter, value: KusKObjectAction?) {
        if (value == null) {
            throw NullPointerException("value was null! Wrap in .nullSafe() to write nullable values.")
        }

        writer.beginObject()
        writer.name("titleText")
        stringAdapter.toJson(writer, value.titleText)
        writer.name("detailsText")
        // Whether a null detailsText or imageUrl is written as an explicit null depends on the
        // writer's serializeNulls setting.
        nullableStringAdapter.toJson(writer, value.detailsText)
        writer.name("imageUrl")
        nullableStringAdapter.toJson(writer, value.imageUrl)
        writer.name("value")
        stringAdapter.toJson(writer, value.value)
        writer.name("valueType")
        stringAdapter.toJson(writer, value.valueType)
        writer.endObject()
    }
}
