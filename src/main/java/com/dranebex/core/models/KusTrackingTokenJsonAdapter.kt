/*
 * Reads and writes a KusTrackingToken as a JSON object with seven keys. fromJson fills nullable
 * locals and clears one mask bit for each defaultable key it finds. It then builds the object
 * through the cached default-argument constructor, so absent keys take the class defaults. Only
 * token is required. toJson writes all seven keys in a fixed order; the nullable ones go through
 * the nullable adapters.
 */
package com.dranebex.core.models

import com.squareup.moshi.JsonAdapter
import com.squareup.moshi.JsonReader
import com.squareup.moshi.JsonWriter
import com.squareup.moshi.Moshi
import com.squareup.moshi.internal.Util
import java.lang.reflect.Constructor

internal class KusTrackingTokenJsonAdapter(
    moshi: Moshi
) : JsonAdapter<KusTrackingToken>() {
    /**
     * Branch indexes 0 to 6 in fromJson follow this order, and mask bit n belongs to the key at
     * index n.
     */
    private val options: JsonReader.Options = JsonReader.Options.of("id", "rawJson", "customerId",
        "trackingId", "token", "verified", "isSharedPref")

    private val nullableStringAdapter: JsonAdapter<String?> = moshi.adapter(String::class.java,
        emptySet(), "id")

    /**
     * With Any as the type, Moshi's standard adapter reads rawJson as maps, lists, strings,
     * doubles, booleans or null, so it keeps any shape of JSON.
     */
    private val nullableAnyAdapter: JsonAdapter<Any?> = moshi.adapter(Any::class.java, emptySet(),
        "rawJson")

    private val stringAdapter: JsonAdapter<String> = moshi.adapter(String::class.java, emptySet(),
        "token")

    private val booleanAdapter: JsonAdapter<Boolean> = moshi.adapter(Boolean::class.javaPrimitiveType,
        emptySet(), "verified")

    @Volatile
    private var constructorRef: Constructor<KusTrackingToken>? = null

    override fun toString(): String = buildString(38) {
        append("GeneratedJsonAdapter(").append("KusTrackingToken").append(')') }

    @Suppress("UNCHECKED_CAST")
    override fun fromJson(reader: JsonReader): KusTrackingToken {
        var id: String? = null
        var rawJson: Any? = null
        var customerId: String? = null
        var trackingId: String? = null
        var token: String? = null
        // false is only a placeholder: if verified or isSharedPref is absent, its mask bit stays
        // set and the constructor default is used instead.
        var verified: Boolean? = false
        var isSharedPref: Boolean? = false
        reader.beginObject()
        // A cleared bit marks a parameter read from JSON; set bits fall back to the constructor default
        var mask = -1
        while (reader.hasNext()) {
            when (reader.selectName(options)) {
                0 -> {
                    id = nullableStringAdapter.fromJson(reader)
                    // Clears bit 0. The nullable adapter accepts an explicit JSON null, which
                    // still counts as present and overrides the default. For example,
                    // {"id":null,"token":"t"} leaves mask at 0xfffffffe, so id becomes null and
                    // the other defaultable fields keep their defaults.
                    mask = mask and 0xfffffffe.toInt()
                }
                1 -> {
                    rawJson = nullableAnyAdapter.fromJson(reader)
                    mask = mask and 0xfffffffd.toInt()
                }
                2 -> {
                    customerId = nullableStringAdapter.fromJson(reader)
                    mask = mask and 0xfffffffb.toInt()
                }
                3 -> {
                    trackingId = nullableStringAdapter.fromJson(reader)
                    mask = mask and 0xfffffff7.toInt()
                }
                // token is non-null with no default, so it clears no bit; a JSON null throws
                // unexpectedNull, and a missing key throws missingProperty below.
                4 -> token = stringAdapter.fromJson(reader) ?: throw Util.unexpectedNull("token",
                    "token", reader)
                5 -> {
                    verified = booleanAdapter.fromJson(reader) ?: throw Util.unexpectedNull("verified",
                        "verified", reader)
                    // Bit 4 is skipped because it belongs to token; clearing 0xffffffdf marks bit
                    // 5, verified.
                    mask = mask and 0xffffffdf.toInt()
                }
                6 -> {
                    isSharedPref = booleanAdapter.fromJson(reader) ?: throw
                            Util.unexpectedNull("isSharedPref", "isSharedPref", reader)
                    mask = mask and 0xffffffbf.toInt()
                }
                -1 -> {
                    // Keys outside options are skipped together with their values.
                    reader.skipName()
                    reader.skipValue()
                }
            }
        }
        reader.endObject()
        // The parameter types must match the constructor in order: the seven properties, then the
        // Int mask and the marker. The result is cached in constructorRef after the first lookup.
        @Suppress("DEPRECATION")
        val localConstructor: Constructor<KusTrackingToken> = this.constructorRef ?:
        KusTrackingToken::class.java.getDeclaredConstructor(
            String::class.java,
            Any::class.java,
            String::class.java,
            String::class.java,
            String::class.java,
            Boolean::class.javaPrimitiveType,
            Boolean::class.javaPrimitiveType,
            Int::class.javaPrimitiveType,
            Util.DEFAULT_CONSTRUCTOR_MARKER).also {
                this.constructorRef = it }
        return localConstructor.newInstance(
                id,
                rawJson,
                customerId,
                trackingId,
                token ?: throw Util.missingProperty("token", "token", reader),
                verified,
                isSharedPref,
                mask,
                null
                )
    }

    override fun toJson(writer: JsonWriter, value: KusTrackingToken?) {
        // A null value reaches this adapter only when it is used without Moshi's nullSafe wrapper.
        if (value == null) {
            throw NullPointerException("value was null! Wrap in .nullSafe() to write nullable values.")
        }
        writer.beginObject()
        writer.name("id")
        // Moshi's JsonWriter drops a name whose value is null unless serializeNulls is on, so null
        // id, rawJson, customerId or trackingId may be left out of the output.
        nullableStringAdapter.toJson(writer, value.id)
        writer.name("rawJson")
        nullableAnyAdapter.toJson(writer, value.rawJson)
        writer.name("customerId")
        nullableStringAdapter.toJson(writer, value.customerId)
        writer.name("trackingId")
        nullableStringAdapter.toJson(writer, value.trackingId)
        writer.name("token")
        stringAdapter.toJson(writer, value.token)
        writer.name("verified")
        booleanAdapter.toJson(writer, value.verified)
        writer.name("isSharedPref")
        booleanAdapter.toJson(writer, value.isSharedPref)
        writer.endObject()
    }
}
