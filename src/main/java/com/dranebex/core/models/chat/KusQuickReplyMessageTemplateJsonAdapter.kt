/*
 * Converts KusQuickReplyMessageTemplate to and from a JSON object with a body string and an
 * actions list. The list adapter is requested from Moshi for List<KusMessageAction>, so each
 * element goes through whatever adapter Moshi holds for KusMessageAction. Both keys are required
 * on read, and both are written, body first.
 */
package com.dranebex.core.models.chat

import com.squareup.moshi.JsonAdapter
import com.squareup.moshi.JsonReader
import com.squareup.moshi.JsonWriter
import com.squareup.moshi.Moshi
import com.squareup.moshi.Types
import com.squareup.moshi.internal.Util

class KusQuickReplyMessageTemplateJsonAdapter(moshi: Moshi) : JsonAdapter<KusQuickReplyMessageTemplate>() {

    private val options: JsonReader.Options = JsonReader.Options.of("body", "actions")
    private val stringAdapter: JsonAdapter<String> = moshi.adapter<String>(String::class.java,
            emptySet(), "body")
    /**
     * Types.newParameterizedType keeps the element type, which a bare List::class.java would lose
     * through erasure.
     */
    private val listOfKusMessageActionAdapter: JsonAdapter<List<KusMessageAction>> =
            moshi.adapter<List<KusMessageAction>>(Types.newParameterizedType(List::class.java,
            KusMessageAction::class.java), emptySet(), "actions")


    override fun toString(): String = buildString(50) {
            append("GeneratedJsonAdapter(").append("KusQuickReplyMessageTemplate").append(')')
        }


    override fun fromJson(reader: JsonReader): KusQuickReplyMessageTemplate{
        var body: String? = null
        var actions: List<KusMessageAction>? = null

        reader.beginObject()
        while (reader.hasNext()) {
            when (reader.selectName(options)) {
                  -1 -> {
                      // Unknown name, skip it.
                      reader.skipName()
                      reader.skipValue()
                  }

                  0 -> {
                      body = stringAdapter.fromJson(reader) ?: throw Util.unexpectedNull("body", "body",
                          reader)
                  }

                  1 -> {
                      // A null array is rejected, but an empty array [] is accepted and yields an
                      // empty list.
                      actions = listOfKusMessageActionAdapter.fromJson(reader) ?:
                              throw Util.unexpectedNull("actions", "actions", reader)
                  }

            }
        }
        reader.endObject()

        // Both properties are checked only after the whole object is read, so key order in the
        // input does not matter; a missing body is reported before a missing actions.
        return KusQuickReplyMessageTemplate(
            body = body ?: throw Util.missingProperty("body", "body", reader),
            actions = actions ?: throw Util.missingProperty("actions", "actions", reader)
        )
      }


    override fun toJson(writer: JsonWriter, value: KusQuickReplyMessageTemplate?) {
        if (value == null) {
            throw NullPointerException( "value was null! Wrap in .nullSafe() to write nullable values.")
        }

        writer.beginObject()
        writer.name("body")
        stringAdapter.toJson(writer, value.body)
        writer.name("actions")
        listOfKusMessageActionAdapter.toJson(writer, value.actions)
        writer.endObject()
    }
   }
