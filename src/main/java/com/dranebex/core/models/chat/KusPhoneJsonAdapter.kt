/*
 * Converts KusPhone to and from a JSON object holding a single phone string; reading ignores other
 * keys and requires phone, and writing emits only phone.
 */
package com.dranebex.core.models.chat

import com.squareup.moshi.JsonAdapter
import com.squareup.moshi.JsonReader
import com.squareup.moshi.JsonWriter
import com.squareup.moshi.Moshi
import com.squareup.moshi.internal.Util

class KusPhoneJsonAdapter(moshi: Moshi) : JsonAdapter<KusPhone>() {

    private val options: JsonReader.Options = JsonReader.Options.of("phone")
    private val stringAdapter: JsonAdapter<String> = moshi.adapter<String>(String::class.java,
            emptySet(), "phone")


    override fun toString(): String = buildString(30) {
            append("GeneratedJsonAdapter(").append("KusPhone").append(')')
        }


    override fun fromJson(reader: JsonReader): KusPhone{
        var phone: String? = null

        reader.beginObject()
        while (reader.hasNext()) {
            // selectName returns the key's index in options, or -1 for any name not listed, and
            // that name's value is then skipped.
            when (reader.selectName(options)) {
                  -1 -> {
                      // Unknown name, skip it.
                      reader.skipName()
                      reader.skipValue()
                  }

                  0 -> {
                      phone = stringAdapter.fromJson(reader) ?: throw Util.unexpectedNull("phone", "phone",
                          reader)
                  }

            }
        }
        reader.endObject()

        // A missing phone key fails here with missingProperty, while an explicit null has already
        // failed in the loop with unexpectedNull, so both cases end in a thrown exception.
        return KusPhone(
            phone = phone ?: throw Util.missingProperty("phone", "phone", reader)
        )
      }


    override fun toJson(writer: JsonWriter, value: KusPhone?) {
        // Refuses null; callers that want null written as JSON null must wrap this adapter with
        // nullSafe().
        if (value == null) {
            throw NullPointerException( "value was null! Wrap in .nullSafe() to write nullable values.")
        }

        writer.beginObject()
        writer.name("phone")
        stringAdapter.toJson(writer, value.phone)
        writer.endObject()
    }
   }
