/*
 * Converts KusMllSelection to and from a JSON object with the keys fullPath and displayName, using
 * one String adapter for both. Reading records in a bitmask which keys appeared and builds the
 * object through Kotlin's default-argument constructor, so absent keys are left to the
 * constructor's parameter defaults. Writing always emits both keys.
 */
package com.dranebex.core.models.chat

import com.squareup.moshi.JsonAdapter
import com.squareup.moshi.JsonReader
import com.squareup.moshi.JsonWriter
import com.squareup.moshi.Moshi
import com.squareup.moshi.internal.Util
import java.lang.reflect.Constructor

class KusMllSelectionJsonAdapter(moshi: Moshi) : JsonAdapter<KusMllSelection>() {
    @Volatile
    private var constructorRef: Constructor<KusMllSelection>? = null

    private val options: JsonReader.Options = JsonReader.Options.of("fullPath", "displayName")
    private val stringAdapter: JsonAdapter<String> = moshi.adapter<String>(String::class.java,
            emptySet(), "fullPath")


    override fun toString(): String = buildString(37) {
            append("GeneratedJsonAdapter(").append("KusMllSelection").append(')')
        }


    override fun fromJson(reader: JsonReader): KusMllSelection{
        var fullPath: String? = null
        var displayName: String? = null
        // Every bit starts set, which means "use the default". Bit 0 stands for fullPath and bit 1
        // for displayName. Example: if only fullPath is present, the mask ends as 0xFFFFFFFE, so
        // displayName takes its default.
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
                      // An explicit JSON null is rejected rather than treated as absent, and a
                      // repeated key overwrites the earlier value.
                      fullPath = stringAdapter.fromJson(reader) ?: throw Util.unexpectedNull("fullPath",
                          "fullPath", reader)
                      mask0 = mask0 and 0XFFFFFFFE.toInt()
                  }

                  1 -> {
                      displayName = stringAdapter.fromJson(reader) ?: throw Util.unexpectedNull("displayName",
                          "displayName", reader)
                      mask0 = mask0 and 0XFFFFFFFD.toInt()
                  }

            }
        }
        reader.endObject()

        @Suppress("UNCHECKED_CAST")
        val localConstructor: Constructor<KusMllSelection> = this.constructorRef ?:
                KusMllSelection::class.java.getDeclaredConstructor(String::class.java, String::class.java,
                Integer.TYPE, Util.DEFAULT_CONSTRUCTOR_MARKER).also{this.constructorRef = it}
        return localConstructor.newInstance(
            fullPath,
            displayName,
            mask0,
            null
        )
      }


    override fun toJson(writer: JsonWriter, value: KusMllSelection?) {
        if (value == null) {
            throw NullPointerException( "value was null! Wrap in .nullSafe() to write nullable values.")
        }

        writer.beginObject()
        writer.name("fullPath")
        stringAdapter.toJson(writer, value.fullPath)
        writer.name("displayName")
        stringAdapter.toJson(writer, value.displayName)
        writer.endObject()
    }
   }
