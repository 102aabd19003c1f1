/*
 * Converts KusPubnubMessageEvent to and from a JSON object with the keys "name" and "eventType",
 * both handled by Moshi adapters for KusPubnubMessageEventType. Reading walks the object once and
 * matches each key against a prebuilt options table. Unknown keys are skipped, and the event is
 * built only after the object closes. "name" must be present and non-null, while "eventType" may
 * be absent or null. Writing always emits both keys, in that order.
 */
package com.dranebex.core.models.pubnub

import com.squareup.moshi.JsonAdapter
import com.squareup.moshi.JsonReader
import com.squareup.moshi.JsonWriter
import com.squareup.moshi.Moshi
import com.squareup.moshi.internal.Util

/**
 * ```
 * // GENERATED CODE - DO NOT MODIFY BY HAND
 * ```
 */
internal class KusPubnubMessageEventJsonAdapter(
    moshi: Moshi,
) : JsonAdapter<KusPubnubMessageEvent>() {
    /**
     * fromJson's when branches depend on this order, with index 0 for "name" and 1 for
     * "eventType", so reordering these strings changes which field gets which value.
     */
    private val options: JsonReader.Options = JsonReader.Options.of("name", "eventType")

    private val kusPubnubMessageEventTypeAdapter: JsonAdapter<KusPubnubMessageEventType> =
        moshi.adapter(KusPubnubMessageEventType::class.java, emptySet(), "name")

    private val nullableKusPubnubMessageEventTypeAdapter:
        JsonAdapter<KusPubnubMessageEventType?> = moshi.adapter(KusPubnubMessageEventType::class.java,
        emptySet(), "eventType")

    public override fun toString(): String = buildString(43) {
        append("GeneratedJsonAdapter(").append("KusPubnubMessageEvent").append(')')
    }

    @Suppress("DEPRECATION")
    public override fun fromJson(reader: JsonReader): KusPubnubMessageEvent {
        var name: KusPubnubMessageEventType? = null
        var eventType: KusPubnubMessageEventType? = null
        reader.beginObject()
        @Suppress("DEPRECATION")
        while (reader.hasNext()) {
            // selectName returns -1 for any key not in options.
            when (reader.selectName(options)) {
                -1 -> {
                    // Both skips are needed to move past the whole unknown pair; for example,
                    // {"id":5,"name":...} ignores "id".
                    reader.skipName()
                    reader.skipValue()
                }
                0 -> {
                    name = kusPubnubMessageEventTypeAdapter.fromJson(reader)
                    // An explicit JSON null for "name" fails here at once, unlike a missing key,
                    // which fails only after the whole object is read.
                    if (name == null) {
                        throw Util.unexpectedNull("name", "name", reader)
                    }
                }
                1 -> {
                    // A null or absent value leaves eventType null; if a key repeats, the last
                    // value wins.
                    eventType = nullableKusPubnubMessageEventTypeAdapter.fromJson(reader)
                }
            }
        }
        reader.endObject()
        val nonnullName = name ?: throw Util.missingProperty("name", "name", reader)
        return KusPubnubMessageEvent(nonnullName, eventType)
    }

    public override fun toJson(writer: JsonWriter, value: KusPubnubMessageEvent?) {
        if (value == null) {
            // Nullable events must be written through a nullSafe() wrapper.
            throw NullPointerException("value was null! Wrap in .nullSafe() to write nullable values.")
        }
        writer.beginObject()
        writer.name("name")
        kusPubnubMessageEventTypeAdapter.toJson(writer, value.name)
        writer.name("eventType")
        nullableKusPubnubMessageEventTypeAdapter.toJson(writer, value.eventType)
        writer.endObject()
    }
}
