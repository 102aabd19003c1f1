/*
 * Converts KusKbDeflectMessageTemplate objects to and from a JSON object with the keys body,
 * actions and followupText. fromJson reads each known key into a nullable local and skips every
 * other key. It then builds the instance through a constructor found by reflection, which takes an
 * extra List slot, an Int mask and a marker argument. That constructor is looked up on first use
 * and kept in constructorRef. toJson writes the same three keys in a fixed order, using the String
 * and list adapters that Moshi supplies when the adapter is built.
 */
package com.dranebex.core.models.chat

import com.squareup.moshi.JsonAdapter
import com.squareup.moshi.JsonReader
import com.squareup.moshi.JsonWriter
import com.squareup.moshi.Moshi
import com.squareup.moshi.Types
import com.squareup.moshi.internal.Util
import java.lang.reflect.Constructor

internal class KusKbDeflectMessageTemplateJsonAdapter(
        moshi: Moshi
) : JsonAdapter<KusKbDeflectMessageTemplate>() {

    /**
     * selectName returns the position of a name in this list, so the order here must match
     * branches 0, 1 and 2 in fromJson.
     */
    private val options: JsonReader.Options = JsonReader.Options.of("body",
            "actions",
            "followupText")

    /**
     * A single String adapter decodes both body and followupText; the name "body" only labels the
     * lookup.
     */
    private val stringAdapter: JsonAdapter<String> = moshi.adapter(String::class.java, emptySet(),
            "body")


    /**
     * Each element of actions is decoded by whichever adapter Moshi resolves for KusMessageAction.
     */
    private val listOfKusMessageActionAdapter: JsonAdapter<List<KusMessageAction>> =
            moshi.adapter(Types.newParameterizedType(List::class.java, KusMessageAction::class.java),
            emptySet(), "actions")

    @Volatile
    private var constructorRef:
            Constructor<KusKbDeflectMessageTemplate>? = null

    /**
     * The capacity 49 is the exact length of the result: 21 characters for the prefix and its
     * opening parenthesis, 27 for the type name and 1 for the closing parenthesis.
     */
    override fun toString(): String = buildString(49) {
        append("GeneratedJsonAdapter(").append("KusKbDeflectMessageTemplate").append(')')
    }

    override fun fromJson(reader: JsonReader): KusKbDeflectMessageTemplate {
        reader.beginObject()
        var body: String? = null
        var actions: List<KusMessageAction>? = null
        var followupText: String? = null
        while (reader.hasNext()) {
            // If a key appears twice, its later value overwrites the earlier one. A key decoded as
            // null throws at once, but a key that never appears is only caught after the loop.
            when (reader.selectName(options)) {
                0 -> {
                    body = stringAdapter.fromJson(reader)
                    if (body == null) {
                        throw Util.unexpectedNull("body", "body", reader)
                    }
                }
                1 -> {
                    actions = listOfKusMessageActionAdapter.fromJson(reader)
                    if (actions == null) {
                        throw Util.unexpectedNull("actions",
                                "actions", reader)
                    }
                }
                2 -> {
                    followupText = stringAdapter.fromJson(reader)
                    if (followupText == null) {
                        throw Util.unexpectedNull("followupText",
                                "followupText", reader)
                    }
                }
                -1 -> {
                    // Unknown name, skip it.
                    reader.skipName()
                    reader.skipValue()
                }
            }
        }
        reader.endObject()
        // The synthetic defaults constructor lets the third parameter take its default value.
        val localConstructor: Constructor<KusKbDeflectMessageTemplate> = this.constructorRef
                ?: KusKbDeflectMessageTemplate::class.java.getDeclaredConstructor(String::class.java,
                        List::class.java, List::class.java, String::class.java,
                        Int::class.javaPrimitiveType, Util.DEFAULT_CONSTRUCTOR_MARKER)
                        .also { this.constructorRef = it }
        // The arguments follow the looked-up parameter order: body, actions, null for the second
        // List, followupText, a mask of -1 with every bit set, and null for the marker; any absent
        // key throws before the call.
        return localConstructor.newInstance(
                body ?: throw Util.missingProperty("body", "body", reader),
                actions ?: throw Util.missingProperty("actions", "actions",
                        reader),
                null,
                followupText ?: throw Util.missingProperty("followupText",
                        "followupText", reader),
                -1,
                null
        )
    }

    override fun toJson(writer: JsonWriter, value: KusKbDeflectMessageTemplate?) {
        if (value == null) {
            throw NullPointerException("value was null! Wrap in .nullSafe() to write nullable values.")
        }
        writer.beginObject()
        writer.name("body")
        stringAdapter.toJson(writer, value.body)
        writer.name("actions")
        listOfKusMessageActionAdapter.toJson(writer, value.actions)
        writer.name("followupText")
        stringAdapter.toJson(writer, value.followupText)
        writer.endObject()
    }
}
