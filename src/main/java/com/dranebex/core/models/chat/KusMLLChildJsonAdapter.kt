/*
 * Converts KusMLLChild, a node with an id, a displayName and an optional list of nested children,
 * to and from JSON. Children are read and written through a list adapter for this same type, so
 * nesting of any depth recurses through these adapters. While reading, a bit mask records which of
 * id and displayName were present. The object is then built through a reflected constructor that
 * takes the three values, the mask and a marker argument. That constructor is looked up once and
 * cached in a volatile field that is shared across calls.
 */
package com.dranebex.core.models.chat

import com.squareup.moshi.JsonAdapter
import com.squareup.moshi.JsonReader
import com.squareup.moshi.JsonWriter
import com.squareup.moshi.Moshi
import com.squareup.moshi.Types
import com.squareup.moshi.internal.Util
import java.lang.reflect.Constructor

class KusMLLChildJsonAdapter(moshi: Moshi) : JsonAdapter<KusMLLChild>() {
    private val options: JsonReader.Options = JsonReader.Options.of("id", "displayName", "children")

    private val stringAdapter: JsonAdapter<String> = moshi.adapter(String::class.java, emptySet(), "id")

    private val nullableListOfKusMLLChildAdapter: JsonAdapter<List<KusMLLChild>?> =
        moshi.adapter(Types.newParameterizedType(List::class.java, KusMLLChild::class.java), emptySet(), "children")

    @Volatile
    private var constructorRef: Constructor<KusMLLChild>? = null

    override fun toString(): String = buildString(33) {
        append("GeneratedJsonAdapter(").append("KusMLLChild").append(')')
    }

    override fun fromJson(reader: JsonReader): KusMLLChild = reader.run {
        beginObject()
        var id: String? = null
        var displayName: String? = null
        var children: List<KusMLLChild>? = null
        // Every bit starts set (-1), and each bit still set when the constructor runs leaves that
        // parameter to the class's default.
        var mask0 = -1
        while (hasNext()) {
            when (selectName(options)) {
                0 -> {
                    id = stringAdapter.fromJson(this) ?: throw Util.unexpectedNull("id", "id", this)
                    // Clearing bit 0 marks id as supplied; if only id is present, mask0 ends as
                    // 0xfffffffe, so displayName takes its default.
                    mask0 = mask0 and 0xfffffffe.toInt()
                }
                1 -> {
                    displayName = stringAdapter.fromJson(this)
                        ?: throw Util.unexpectedNull("displayName", "displayName", this)
                    mask0 = mask0 and 0xfffffffd.toInt()
                }
                2 -> {
                    // Unlike id and displayName, a JSON null is accepted here.
                    children = nullableListOfKusMLLChildAdapter.fromJson(this)
                }
                -1 -> {
                    // Unknown name, skip it.
                    skipName()
                    skipValue()
                }
            }
        }
        endObject()
        // Two threads can both miss the cache and look the constructor up; whichever result is
        // written last stays stored.
        val localConstructor: Constructor<KusMLLChild> = this@KusMLLChildJsonAdapter.constructorRef ?:
                 KusMLLChild::class.java.getDeclaredConstructor(String::class.java,
                 String::class.java, List::class.java, Int::class.javaPrimitiveType,
                 Util.DEFAULT_CONSTRUCTOR_MARKER).also { this@KusMLLChildJsonAdapter.constructorRef = it }
        localConstructor.newInstance(id, displayName, children, mask0, null)
    }

    override fun toJson(writer: JsonWriter, value: KusMLLChild?) {
        if (value == null) {
            throw NullPointerException("value was null! Wrap in .nullSafe() to write nullable values.")
        }
        writer.run {
            beginObject()
            name("id")
            stringAdapter.toJson(this, value.id)
            name("displayName")
            stringAdapter.toJson(this, value.displayName)
            name("children")
            nullableListOfKusMLLChildAdapter.toJson(this, value.children)
            endObject()
        }
    }
}
