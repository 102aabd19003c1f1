/*
 * Converts KusAssistantMessageNetworkPostBody to and from a JSON object with nine named keys,
 * handing each value to a Moshi adapter built once in the constructor. fromJson walks the object
 * key by key and records in a bitmask which optional keys appeared. It then builds the object
 * through a reflectively found constructor that takes that mask, so absent keys fall back to the
 * class's defaults. toJson writes all nine keys in a fixed order.
 */
package com.dranebex.core.models.chat

import com.squareup.moshi.JsonAdapter
import com.squareup.moshi.JsonReader
import com.squareup.moshi.JsonWriter
import com.squareup.moshi.Moshi
import com.squareup.moshi.Types
import com.squareup.moshi.internal.Util
import java.lang.reflect.Constructor
import kotlin.jvm.internal.DefaultConstructorMarker

internal class KusAssistantMessageNetworkPostBodyJsonAdapter(
    moshi: Moshi
) : JsonAdapter<KusAssistantMessageNetworkPostBody>() {
    /**
     * selectName returns a position in this list, and the when branches in fromJson match on those
     * positions, so reordering these names changes which field each key fills.
     */
    private val options: JsonReader.Options = JsonReader.Options.of("assistant",
        "dialog", "node", "initialMessages", "session", "body", "lastDeflection", "payload",
        "attachments")

    /**
     * Shared by assistant, dialog, node and payload, and accepts JSON null.
     */
    private val nullableStringAdapter: JsonAdapter<String?> =
        moshi.adapter(String::class.java, emptySet(), "assistant")

    private val nullableListOfAnyAdapter: JsonAdapter<List<Any>?> =
        moshi.adapter(Types.newParameterizedType(List::class.java, Any::class.java), emptySet(),
            "initialMessages")

    /**
     * Used for session and body; fromJson rejects a null coming out of it.
     */
    private val stringAdapter: JsonAdapter<String> = moshi.adapter(String::class.java, emptySet(),
        "session")

    private val nullableKusKbLastDeflectionDataAdapter:
            JsonAdapter<KusKbLastDeflectionData?> =
            moshi.adapter(KusKbLastDeflectionData::class.java, emptySet(), "lastDeflection")

    private val nullableListOfStringAdapter: JsonAdapter<List<String>?> =
        moshi.adapter(Types.newParameterizedType(List::class.java, String::class.java),
            emptySet(), "attachments")

    @Volatile
    private var constructorRef: Constructor<KusAssistantMessageNetworkPostBody>? = null

    override fun toString(): String = buildString(56) {
            append("GeneratedJsonAdapter(").append("KusAssistantMessageNetworkPostBody").append(')')
        }

    override fun fromJson(reader: JsonReader): KusAssistantMessageNetworkPostBody {
        var assistant: String? = null
        var dialog: String? = null
        var node: String? = null
        var initialMessages: List<Any>? = null
        var session: String? = null
        var body: String? = null
        var lastDeflection: KusKbLastDeflectionData? = null
        var payload: String? = null
        var attachments: List<String>? = null
        // Starts with all bits set, and each optional key read clears its bit (assistant bit 0
        // through attachments bit 8). Example: with only assistant, session and body present, the
        // mask is -1 and 1.inv() = -2, so bits 1–3 and 6–8 stay set and those parameters take
        // their defaults.
        var mask0 = -1
        reader.beginObject()
        while (reader.hasNext()) {
            when (reader.selectName(this.options)) {
                0 -> {
                    assistant = this.nullableStringAdapter.fromJson(reader)
                    // The bit is cleared even when the JSON value is null, so an explicit null is
                    // passed on rather than the default.
                    mask0 = mask0 and 1.inv()
                }
                1 -> {
                    dialog = this.nullableStringAdapter.fromJson(reader)
                    mask0 = mask0 and 2.inv()
                }
                2 -> {
                    node = this.nullableStringAdapter.fromJson(reader)
                    mask0 = mask0 and 4.inv()
                }
                3 -> {
                    initialMessages = this.nullableListOfAnyAdapter.fromJson(reader)
                    mask0 = mask0 and 8.inv()
                }
                // Session and body clear no mask bit. A present null throws unexpectedNull here,
                // while an absent key throws missingProperty only when the object is built.
                4 -> session = this.stringAdapter.fromJson(reader) ?: throw Util.unexpectedNull(
                    "session", "session", reader)
                5 -> body = this.stringAdapter.fromJson(reader) ?: throw Util.unexpectedNull("body",
                    "body", reader)
                6 -> {
                    lastDeflection = this.nullableKusKbLastDeflectionDataAdapter.fromJson(reader)
                    mask0 = mask0 and 64.inv()
                }
                7 -> {
                    payload = this.nullableStringAdapter.fromJson(reader)
                    mask0 = mask0 and 128.inv()
                }
                8 -> {
                    attachments = this.nullableListOfStringAdapter.fromJson(reader)
                    mask0 = mask0 and 256.inv()
                }

                -1 -> {
                    // Keys not in options are dropped together with their values, so extra fields
                    // in the input are ignored.
                    reader.skipName()
                    reader.skipValue()
                }
            }
        }
        reader.endObject()
        @Suppress("UNCHECKED_CAST")
        var constructorRef = this.constructorRef
        if (constructorRef == null) {
            // Parameter list is the nine properties in declaration order, then an Int for the mask
            // and a DefaultConstructorMarker slot that newInstance fills with null.
            constructorRef = KusAssistantMessageNetworkPostBody::class.java.getDeclaredConstructor(
                    String::class.java, String::class.java, String::class.java, List::class.java,
                    String::class.java, String::class.java, KusKbLastDeflectionData::class.java,
                    String::class.java, List::class.java, Integer.TYPE, DefaultConstructorMarker::class.java)
            this.constructorRef = constructorRef
        }

        // If both are absent, session is reported because the arguments are evaluated left to
        // right.
        return constructorRef.newInstance(assistant, dialog, node, initialMessages,
            session ?: throw Util.missingProperty("session", "session", reader),
            body ?: throw Util.missingProperty("body", "body", reader),
            lastDeflection, payload, attachments, mask0, null)

    }

    /**
     * Writes every key even when its value is null; whether nulls reach the output depends on the
     * writer's serializeNulls setting.
     */
    override fun toJson(writer: JsonWriter, body: KusAssistantMessageNetworkPostBody?) {
        if (body == null) {
            throw NullPointerException(
                "value was null! Wrap in .nullSafe() to write nullable values.")
        }
        writer.beginObject()
        writer.name("assistant")
        this.nullableStringAdapter.toJson(writer, body.assistant)
        writer.name("dialog")
        this.nullableStringAdapter.toJson(writer, body.dialog)
        writer.name("node")
        this.nullableStringAdapter.toJson(writer, body.node)
        writer.name("initialMessages")
        this.nullableListOfAnyAdapter.toJson(writer, body.initialMessages)

        writer.name("session")
        this.stringAdapter.toJson(writer, body.session)

        writer.name("body")
        this.stringAdapter.toJson(writer, body.body)

        writer.name("lastDeflection")
        this.nullableKusKbLastDeflectionDataAdapter.toJson(writer, body.lastDeflection)
        writer.name("payload")
        this.nullableStringAdapter.toJson(writer, body.payload)
        writer.name("attachments")
        this.nullableListOfStringAdapter.toJson(writer, body.attachments)
        writer.endObject()
    }
}
