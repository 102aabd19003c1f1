/*
 * Converts a JSON conversation object to a KusConversation and back, using Moshi. fromJson matches
 * each key against the options table, hands the value to the adapter for that field's type, and
 * clears a mask bit for most fields it reads. It then calls the class's synthetic defaults
 * constructor through reflection, caches that constructor, and passes the mask so parameters whose
 * bits stay set can take their declared defaults. toJson writes the fields under the same keys in
 * a fixed order.
 */
package com.dranebex.core.models.chat

import com.dranebex.core.adapters.moshi.KusConvoPreview
import com.dranebex.core.adapters.moshi.KusOptionalDate
import com.squareup.moshi.JsonAdapter
import com.squareup.moshi.JsonReader
import com.squareup.moshi.JsonWriter
import com.squareup.moshi.Moshi
import com.squareup.moshi.Types
import com.squareup.moshi.internal.Util
import com.squareup.moshi.internal.Util.DEFAULT_CONSTRUCTOR_MARKER
import java.lang.reflect.Constructor

class KusConversationJsonAdapter(moshi: Moshi) : JsonAdapter<KusConversation>() {
    /**
     * Volatile so a constructor cached by one thread is visible to others; if two threads race,
     * each looks up and stores the same constructor.
     */
    @Volatile
    private var constructorRef: Constructor<KusConversation>? = null

    /**
     * selectName returns the position of the matched key in this list, so the numbered cases in
     * fromJson depend on this exact order; "pubnub" at index 9 feeds channelInfo.
     */
    private val options: JsonReader.Options = JsonReader.Options.of(
        "preview",
        "trackingId",
        "responders",
        "lastMessageAt",
        "createdAt",
        "lockedAt",
        "lockedByCustomer",
        "lockReason",
        "satisfaction",
        "pubnub",
        "rawJson",
        "isInAssistantMode",
        "deleted",
        "brand",
    )

    // Qualifier annotations are read back from this field by name
    @field:KusConvoPreview
    private val nullableKusConversationPreviewAtKusConvoPreviewAdapter:
            JsonAdapter<KusConversationPreview?> = moshi.adapter(
        KusConversationPreview::class.java,
        Types.getFieldJsonQualifierAnnotations(
            KusConversationJsonAdapter::class.java,
            "nullableKusConversationPreviewAtKusConvoPreviewAdapter",
        ),
        "preview",
    )

    /**
     * Shared by trackingId, lockReason, rawJson and brand, in both directions.
     */
    private val nullableStringAdapter: JsonAdapter<String?> = moshi.adapter(
        String::class.java, emptySet(), "trackingId",
    )

    /**
     * Built from a parameterized List<String> type so Moshi picks a collection adapter that reads
     * element by element.
     */
    private val nullableListOfStringAdapter: JsonAdapter<List<String>?> =
        moshi.adapter(
            Types.newParameterizedType(List::class.java, String::class.java),
            emptySet(), "responders",
        )

    // Qualifier annotations are read back from this field by name
    @field:KusOptionalDate
    private val nullableLongAtKusOptionalDateAdapter: JsonAdapter<Long?> =
        moshi.adapter(
            Long::class.javaObjectType,
            Types.getFieldJsonQualifierAnnotations(
                KusConversationJsonAdapter::class.java,
                "nullableLongAtKusOptionalDateAdapter",
            ),
            "lastMessageAt",
        )

    /**
     * Shared by lockedByCustomer and deleted; a JSON null becomes a Kotlin null.
     */
    private val nullableBooleanAdapter: JsonAdapter<Boolean?> =
        moshi.adapter(
            Boolean::class.javaObjectType, emptySet(), "lockedByCustomer",
        )

    private val nullableKusConversationCSATAdapter: JsonAdapter<KusConversationCSAT?> =
        moshi.adapter(
            KusConversationCSAT::class.java, emptySet(), "satisfaction",
        )

    /**
     * Declared non-nullable, but fromJson still checks for a null result and rejects it.
     */
    private val kusChannelInfoAdapter: JsonAdapter<KusChannelInfo> = moshi.adapter(
        KusChannelInfo::class.java, emptySet(), "channelInfo",
    )

    private val booleanAdapter: JsonAdapter<Boolean> = moshi.adapter(
        Boolean::class.java, emptySet(), "isInAssistantMode",
    )

    override fun toString(): String {
        // The capacity 37 is the exact length of the result: 21 characters for
        // "GeneratedJsonAdapter(", 15 for "KusConversation" and 1 for ")".
        return StringBuilder(37)
            .append("GeneratedJsonAdapter(")
            .append("KusConversation")
            .append(')')
            .toString()
    }

    override fun fromJson(reader: JsonReader): KusConversation {
        var isInAssistantMode: Boolean = false
        // Starts with all bits set. Each case that reads a field clears the bit at that field's
        // constructor position. For example, preview is parameter 1, so -1 and -0x3 gives
        // 0xFFFFFFFD.
        var mask0: Int = -1
        var preview: KusConversationPreview? = null
        var trackingId: String? = null
        var responders: List<String>? = null
        var lastMessageAt: Long? = null
        var createdAt: Long? = null
        var lockedAt: Long? = null
        var lockedByCustomer: Boolean? = null
        var lockReason: String? = null
        var satisfaction: KusConversationCSAT? = null
        var channelInfo: KusChannelInfo? = null
        var rawJson: String? = null
        var deleted: Boolean? = null
        var brand: String? = null
        // Fields absent from the JSON keep the initial values below, and their mask bits stay set.
        reader.beginObject()
        while (reader.hasNext()) {
            when (reader.selectName(options)) {
                0 -> {
                    preview = nullableKusConversationPreviewAtKusConvoPreviewAdapter
                        .fromJson(reader)
                    // $mask = $mask and 0xfffffffd
                    mask0 = mask0 and -0x3
                }

                1 -> trackingId = nullableStringAdapter.fromJson(reader)
                2 -> {
                    responders = nullableListOfStringAdapter.fromJson(reader)
                    // $mask = $mask and 0xfffffff7
                    mask0 = mask0 and -0x9
                }

                3 -> {
                    lastMessageAt = nullableLongAtKusOptionalDateAdapter.fromJson(reader)
                    // $mask = $mask and 0xffffffef
                    mask0 = mask0 and -0x11
                }

                4 -> {
                    createdAt = nullableLongAtKusOptionalDateAdapter.fromJson(reader)
                    // $mask = $mask and 0xffffffdf
                    mask0 = mask0 and -0x21
                }

                5 -> lockedAt = nullableLongAtKusOptionalDateAdapter.fromJson(reader)
                6 -> {
                    lockedByCustomer = nullableBooleanAdapter.fromJson(reader)
                    // $mask = $mask and 0xffffff7f
                    mask0 = mask0 and -0x81
                }

                7 -> {
                    lockReason = nullableStringAdapter.fromJson(reader)
                    // $mask = $mask and 0xfffffeff
                    mask0 = mask0 and -0x101
                }

                8 -> satisfaction = nullableKusConversationCSATAdapter.fromJson(reader)
                // "pubnub" is required to be non-null: an explicit JSON null fails here, naming
                // both the property and the JSON key.
                9 -> channelInfo = kusChannelInfoAdapter.fromJson(reader)
                    ?: throw Util.unexpectedNull(
                        "channelInfo", "pubnub", reader,
                    )

                10 -> {
                    rawJson = nullableStringAdapter.fromJson(reader)
                    // $mask = $mask and 0xffffdfff
                    mask0 = mask0 and -0x2001
                }

                11 -> {
                    // A null result is rejected rather than left at false, so an explicit null is
                    // treated as an error and not as a missing key.
                    val temp = booleanAdapter.fromJson(reader)
                    if (temp == null) {
                        throw Util.unexpectedNull(
                            "isInAssistantMode", "isInAssistantMode", reader,
                        )
                    } else {
                        isInAssistantMode = temp
                    }
                    // $mask = $mask and 0xffffbfff
                    mask0 = mask0 and -0x4001
                }

                12 -> {
                    deleted = nullableBooleanAdapter.fromJson(reader)
                    // $mask = $mask and 0xffff7fff
                    mask0 = mask0 and -0x8001
                }

                13 -> brand = nullableStringAdapter.fromJson(reader)
                -1 -> {
                    // Unknown keys return -1. Both the name and its whole value, including any
                    // nested object, are skipped so the reader stays aligned on the next key.
                    reader.skipName()
                    reader.skipValue()
                }
            }
        }
        reader.endObject()
        // Reflectively invoke the synthetic defaults constructor, passing the mask of
        // parameters that keep their defaults and the constructor marker.
        @Suppress("UNCHECKED_CAST")
        val constructorRef: Constructor<KusConversation> = kotlin.run {
            // The lookup lists 18 parameter types in declaration order, followed by the Int mask
            // and the constructor marker. If it falls out of step with KusConversation's
            // constructor, the lookup throws.
            this.constructorRef ?: KusConversation::class.java.getDeclaredConstructor(
                String::class.java,
                KusConversationPreview::class.java,
                String::class.java,
                List::class.java,
                Long::class.javaObjectType,
                Long::class.javaObjectType,
                Long::class.javaObjectType,
                Boolean::class.javaObjectType,
                String::class.java,
                KusConversationCSAT::class.java,
                Int::class.javaPrimitiveType,
                Set::class.java,
                KusChannelInfo::class.java,
                String::class.java,
                Boolean::class.javaPrimitiveType,
                Boolean::class.javaObjectType,
                String::class.java,
                String::class.java,
                Int::class.javaPrimitiveType,
                DEFAULT_CONSTRUCTOR_MARKER,
            ).also { this.constructorRef = it }
        }
        // Arguments are positional. id, unreadMessages, resolutionReasons and brandData are never
        // read from JSON, and their mask bits (0, 10, 11 and 17) stay set, so the constructor
        // applies any default the class declares in place of the null or 0 passed here. If
        // "pubnub" was absent, missingProperty is thrown while the arguments are built, before any
        // object exists. If only preview and isInAssistantMode were read, the mask passed is
        // 0xFFFFBFFD.
        @Suppress("NAME_SHADOWING")
        return constructorRef.newInstance(
            /* id = */
            null,
            /* preview = */
            preview,
            /* trackingId = */
            trackingId,
            /* responders = */
            responders,
            /* lastMessageAt = */
            lastMessageAt,
            /* createdAt = */
            createdAt,
            /* lockedAt = */
            lockedAt,
            /* lockedByCustomer = */
            lockedByCustomer,
            /* lockReason = */
            lockReason,
            /* satisfaction = */
            satisfaction,
            /* unreadMessages = */
            0,
            /* resolutionReasons = */
            null,
            /* channelInfo = */
            channelInfo ?: throw Util.missingProperty(
                "channelInfo", "pubnub", reader,
            ),
            /* rawJson = */
            rawJson,
            /* isInAssistantMode = */
            isInAssistantMode,
            /* isDeleted = */
            deleted,
            /* brandId = */
            brand,
            /* brandData = */
            null,
            /* mask0 = */
            mask0,
            /* DefaultConstructorMarker = */
            null,
        )
    }

    override fun toJson(writer: JsonWriter, value: KusConversation?) {
        // Null is refused here; a nullable value needs this adapter wrapped with nullSafe().
        if (value == null) {
            throw NullPointerException(
                "value was null! Wrap in .nullSafe() to write nullable values.",
            )
        }
        // Every key is written on each call, including those whose value is null. Whether the
        // writer emits those nulls depends on its serializeNulls setting.
        writer.beginObject()
        writer.name("preview")
        nullableKusConversationPreviewAtKusConvoPreviewAdapter.toJson(writer, value.preview)
        writer.name("trackingId")
        nullableStringAdapter.toJson(writer, value.trackingId)
        writer.name("responders")
        nullableListOfStringAdapter.toJson(writer, value.responders)
        writer.name("lastMessageAt")
        nullableLongAtKusOptionalDateAdapter.toJson(writer, value.lastMessageAt)
        writer.name("createdAt")
        nullableLongAtKusOptionalDateAdapter.toJson(writer, value.createdAt)
        writer.name("lockedAt")
        nullableLongAtKusOptionalDateAdapter.toJson(writer, value.lockedAt)
        writer.name("lockedByCustomer")
        nullableBooleanAdapter.toJson(writer, value.lockedByCustomer)
        writer.name("lockReason")
        nullableStringAdapter.toJson(writer, value.lockReason)
        writer.name("satisfaction")
        nullableKusConversationCSATAdapter.toJson(writer, value.satisfaction)
        writer.name("pubnub")
        // channelInfo goes out under the "pubnub" key, mirroring the read side, so the JSON
        // round-trips.
        kusChannelInfoAdapter.toJson(writer, value.channelInfo)
        writer.name("rawJson")
        nullableStringAdapter.toJson(writer, value.rawJson)
        writer.name("isInAssistantMode")
        booleanAdapter.toJson(writer, value.isInAssistantMode)
        writer.name("deleted")
        // The property names differ from the keys here: isDeleted is written as "deleted" and
        // brandId as "brand". id, unreadMessages, resolutionReasons and brandData are not written
        // at all.
        nullableBooleanAdapter.toJson(writer, value.isDeleted)
        writer.name("brand")
        nullableStringAdapter.toJson(writer, value.brandId)
        writer.endObject()
    }
}
