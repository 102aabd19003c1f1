/*
 * Converts a typing indicator to and from JSON with conversationId, userId and status. Reading
 * collects values into locals while scanning names. It then builds the object through Kotlin's
 * synthetic default-argument constructor, found by reflection once and cached, so an absent status
 * and the user parameter take their declared defaults. Writing emits only the three fields, so the
 * user is neither read nor written.
 */
package com.dranebex.core.models.chat

import com.squareup.moshi.JsonAdapter
import com.squareup.moshi.JsonReader
import com.squareup.moshi.JsonWriter
import com.squareup.moshi.Moshi
import com.squareup.moshi.internal.Util
import java.lang.reflect.Constructor

class KusTypingIndicatorJsonAdapter(
    moshi: Moshi
) : JsonAdapter<KusTypingIndicator>() {

    private val options: JsonReader.Options = JsonReader.Options.of("conversationId", "userId", "status")

    private val stringAdapter: JsonAdapter<String> =
            moshi.adapter(String::class.java, emptySet(), "conversationId")

    private val kusTypingStatusAdapter: JsonAdapter<KusTypingStatus> =
            moshi.adapter(KusTypingStatus::class.java, emptySet(), "status")

    override fun toString(): String = buildString(40) {
        append("GeneratedJsonAdapter(").append("KusTypingIndicator").append(')')
    }

    /**
     * Cached reflective constructor. Volatile, so a lookup by one thread is seen by the others; a
     * race only repeats the lookup.
     */
    @Volatile
    private var constructorRef: Constructor<KusTypingIndicator>? = null

    override fun fromJson(reader: JsonReader): KusTypingIndicator {
        reader.beginObject()
        // Each set bit tells the synthetic constructor to use that parameter's default, and
        // starting at -1 sets them all.
        var mask = -1
        var conversationId: String? = null
        var userId: String? = null
        var status: KusTypingStatus? = null
        while (reader.hasNext()) {
            val selection = reader.selectName(options)
            if (selection == -1) {
                reader.skipName()
                reader.skipValue()
                continue
            }
            when (selection) {
                0 -> conversationId = stringAdapter.fromJson(reader) ?:
                        throw Util.unexpectedNull(
                            "conversationId",
                            "conversationId",
                            reader
                        )
                1 -> userId = stringAdapter.fromJson(reader) ?:
                        throw Util.unexpectedNull(
                            "userId",
                            "userId",
                            reader
                        )
                2 -> {
                    status = kusTypingStatusAdapter.fromJson(reader) ?:
                            throw Util.unexpectedNull(
                                "status",
                                "status",
                                reader
                            )
                    // Clears bit 3, the status parameter: -1 (0xFFFFFFFF) and 0xFFFFFFF7 gives -9,
                    // so the parsed status is used instead of its default.
                    mask = mask and 0xfffffff7L.toInt()
                }
            }
        }
        reader.endObject()
        // Parameter types must match the constructor in order: two strings, the user, status, the
        // mask and the marker. A mismatch makes getDeclaredConstructor throw NoSuchMethodException
        // on the first read.
        val localConstructor: Constructor<KusTypingIndicator> =
            constructorRef ?: KusTypingIndicator::class.java.getDeclaredConstructor(
                String::class.java,
                String::class.java,
                KusUser::class.java,
                KusTypingStatus::class.java,
                Int::class.java,
                Util.DEFAULT_CONSTRUCTOR_MARKER
            ).also { constructorRef = it }
        // Passes null for the user, and for status when it is absent. Their mask bits are still
        // set, so the defaults replace these nulls. The final null fills the marker slot.
        return localConstructor.newInstance(
                conversationId ?: throw Util.missingProperty(
                    "conversationId",
                    "conversationId",
                    reader
                ),
                userId ?: throw Util.missingProperty(
                    "userId",
                    "userId",
                    reader
                ),
                null,
                status,
                mask,
                null
        )
    }

    override fun toJson(writer: JsonWriter, value: KusTypingIndicator?) {
        if (value == null) {
            throw NullPointerException("value was null! Wrap in .nullSafe() to write nullable values.")
        }
        writer.beginObject()
        writer.name("conversationId")
        stringAdapter.toJson(writer, value.conversationId)
        writer.name("userId")
        stringAdapter.toJson(writer, value.userId)
        writer.name("status")
        kusTypingStatusAdapter.toJson(writer, value.status)
        writer.endObject()
    }
}
