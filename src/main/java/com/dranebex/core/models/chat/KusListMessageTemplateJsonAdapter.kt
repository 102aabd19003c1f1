/*
 * Converts KusListMessageTemplate to and from a JSON object with the keys "body" and "actions",
 * using Moshi. Reading walks the object's names, passes each known value to a String adapter or a
 * List<KusKObjectAction> adapter, and builds the template only after the closing brace. Both
 * fields are required and must not be null. Writing always emits both keys, body first.
 */
package com.dranebex.core.models.chat

import com.squareup.moshi.JsonAdapter
import com.squareup.moshi.JsonReader
import com.squareup.moshi.JsonWriter
import com.squareup.moshi.Moshi
import com.squareup.moshi.Types
import com.squareup.moshi.internal.Util

class KusListMessageTemplateJsonAdapter(moshi: Moshi) : JsonAdapter<KusListMessageTemplate>() {
    /**
     * The index of each name here is the branch number that selectName returns in fromJson, so
     * reordering these names would send values to the wrong field.
     */
    private val options: JsonReader.Options = JsonReader.Options.of("body", "actions")

    private val stringAdapter: JsonAdapter<String> = moshi.adapter(String::class.java, emptySet(), "body")

    private val listOfKusKObjectActionAdapter: JsonAdapter<List<KusKObjectAction>> =
        moshi.adapter(Types.newParameterizedType(List::class.java, KusKObjectAction::class.java), emptySet(), "actions")

    override fun toString(): String = buildString(44) {
        append("GeneratedJsonAdapter(").append("KusListMessageTemplate").append(')')
    }

    override fun fromJson(reader: JsonReader): KusListMessageTemplate = reader.run {
        beginObject()
        var body: String? = null
        var actions: List<KusKObjectAction>? = null
        while (hasNext()) {
            when (selectName(options)) {
                // A JSON null throws at once instead of being stored; if a key appears twice, the
                // later value overwrites the earlier one.
                0 -> body = stringAdapter.fromJson(this) ?: throw Util.unexpectedNull("body", "body", this)
                1 -> actions = listOfKusKObjectActionAdapter.fromJson(this)
                    ?: throw Util.unexpectedNull("actions", "actions", this)
                -1 -> {
                    // Unknown name, skip it.
                    skipName()
                    skipValue()
                }
            }
        }
        endObject()
        // A key that never appeared is caught only here, after the whole object has been read, and
        // it throws missingProperty.
        KusListMessageTemplate(
            body = body ?: throw Util.missingProperty("body", "body", this),
            actions = actions ?: throw Util.missingProperty("actions", "actions", this),
        )
    }

    override fun toJson(writer: JsonWriter, value: KusListMessageTemplate?) {
        if (value == null) {
            throw NullPointerException("value was null! Wrap in .nullSafe() to write nullable values.")
        }
        writer.run {
            beginObject()
            name("body")
            stringAdapter.toJson(this, value.body)
            name("actions")
            listOfKusKObjectActionAdapter.toJson(this, value.actions)
            endObject()
        }
    }
}
