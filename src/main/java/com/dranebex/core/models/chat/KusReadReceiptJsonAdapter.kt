/*
 * Converts KusReadReceipt to and from a JSON object with one eventType key. Reading records in a
 * bitmask whether eventType appeared and builds the object through the default-argument
 * constructor, so a missing key yields the class default READ. Writing always emits eventType.
 */
package com.dranebex.core.models.chat

import com.squareup.moshi.JsonAdapter
import com.squareup.moshi.JsonReader
import com.squareup.moshi.JsonWriter
import com.squareup.moshi.Moshi
import com.squareup.moshi.internal.Util
import java.lang.reflect.Constructor

class KusReadReceiptJsonAdapter(moshi: Moshi) : JsonAdapter<KusReadReceipt>() {
    @Volatile
    private var constructorRef: Constructor<KusReadReceipt>? = null

    private val options: JsonReader.Options = JsonReader.Options.of("eventType")
    private val stringAdapter: JsonAdapter<String> = moshi.adapter<String>(String::class.java,
            emptySet(), "eventType")


    override fun toString(): String = buildString(36) {
            append("GeneratedJsonAdapter(").append("KusReadReceipt").append(')')
        }


    override fun fromJson(reader: JsonReader): KusReadReceipt{
        var eventType: String? = null
        // A set bit 0 means eventType was absent. Example: {} keeps -1 and gives eventType "read",
        // while {"eventType":"x"} clears bit 0 to 0xFFFFFFFE and gives "x".
        var mask0 = 0XFFFFFFFF.toInt()
        reader.beginObject()
        while (reader.hasNext()) {
            when (reader.selectName(options)) {
                  -1 -> {
                      // Unknown name, skip it.
                      reader.skipName()
                      reader.skipValue()
                  }

                  0 -> {
                      eventType = stringAdapter.fromJson(reader) ?: throw Util.unexpectedNull("eventType",
                          "eventType", reader)
                      mask0 = mask0 and 0XFFFFFFFE.toInt()
                  }

            }
        }
        reader.endObject()

        // Looks up the constructor that takes the value, the int mask and a marker argument once,
        // then reuses the cached reference; the trailing null fills the marker slot.
        @Suppress("UNCHECKED_CAST")
        val localConstructor: Constructor<KusReadReceipt> = this.constructorRef ?:
                KusReadReceipt::class.java.getDeclaredConstructor(String::class.java,
                Integer.TYPE, Util.DEFAULT_CONSTRUCTOR_MARKER).also{this.constructorRef = it}
        return localConstructor.newInstance(
            eventType,
            mask0,
            null
        )
      }


    override fun toJson(writer: JsonWriter, value: KusReadReceipt?) {
        if (value == null) {
            throw NullPointerException( "value was null! Wrap in .nullSafe() to write nullable values.")
        }

        writer.beginObject()
        writer.name("eventType")
        stringAdapter.toJson(writer, value.eventType)
        writer.endObject()
    }
   }
