/*
 * Maps KusIdentifiedCustomer to and from JSON with Moshi. fromJson reads ten keys into locals and
 * records in a bit mask which of the first seven were present. It then calls the class's
 * default-argument constructor through reflection, so absent optional fields take their declared
 * defaults. verifiedAt, createdAt and updatedAt are required and go through the KusDate-qualified
 * Long adapter. toJson writes all ten keys in a fixed order.
 */
package com.dranebex.core.models

import com.dranebex.core.adapters.moshi.KusDate
import com.squareup.moshi.JsonAdapter
import com.squareup.moshi.JsonReader
import com.squareup.moshi.JsonWriter
import com.squareup.moshi.Moshi
import com.squareup.moshi.Types
import com.squareup.moshi.internal.Util
import java.lang.reflect.Constructor

@Suppress("USELESS_CAST")
class KusIdentifiedCustomerJsonAdapter(moshi: Moshi) : JsonAdapter<KusIdentifiedCustomer>() {
    /**
     * The position of each name is its branch index in fromJson and, for the first seven names,
     * the mask bit that branch clears.
     */
    private val options: JsonReader.Options = JsonReader.Options.of(
        "id", "rawJson", "customerId", "trackingId", "email", "externalId", "verified", "verifiedAt",
        "createdAt", "updatedAt"
    )
    private val nullableStringAdapter: JsonAdapter<String?> = moshi.adapter(String::class.java, emptySet(), "id")
    /**
     * rawJson is read untyped, so any object, array or scalar under that key is kept in Moshi's
     * generic form.
     */
    private val nullableAnyAdapter: JsonAdapter<Any?> = moshi.adapter(Any::class.java, emptySet(), "rawJson")
    private val booleanAdapter: JsonAdapter<Boolean> = moshi.adapter(Boolean::class.java, emptySet(), "verified")
    /**
     * getFieldJsonQualifierAnnotations reads this annotation from the field, so the adapter below
     * is the KusDate-qualified Long adapter used for all three timestamps.
     */
    @field:KusDate
    private val longAtKusDateAdapter: JsonAdapter<Long> = moshi.adapter(
        Long::class.java, Types.getFieldJsonQualifierAnnotations(KusIdentifiedCustomerJsonAdapter::class.java, "longAtKusDateAdapter"),
        "verifiedAt"
    )

    /**
     * Caches the reflected constructor. Concurrent first calls may each look it up, and whichever
     * value is stored is equally valid.
     */
    @Volatile
    private var constructorRef: Constructor<KusIdentifiedCustomer>? = null

    override fun fromJson(reader: JsonReader): KusIdentifiedCustomer {
        var id: String? = null
        var rawJson: Any? = null
        var customerId: String? = null
        var trackingId: String? = null
        var email: String? = null
        var externalId: String? = null
        // This false is passed to the constructor, but it is only used when "verified" appears.
        // Otherwise bit 6 stays set and the constructor's own default wins.
        var verified = false
        var verifiedAt: Long? = null
        var createdAt: Long? = null
        var updatedAt: Long? = null
        // A cleared bit marks a parameter read from JSON; set bits fall back to the constructor default
        var mask = -1
        reader.beginObject()
        while (reader.hasNext()) {
            when (reader.selectName(options)) {
                0 -> {
                    id = nullableStringAdapter.fromJson(reader)
                    // Each branch clears the bit that matches its key's position, so id clears bit
                    // 0.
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

                4 -> {
                    email = nullableStringAdapter.fromJson(reader)
                    // For example, a body with only "email" clears bit 4, leaving mask 0xffffffef
                    // (-17). Every other optional parameter then takes its default.
                    mask = mask and 0xffffffef.toInt()
                }

                5 -> {
                    externalId = nullableStringAdapter.fromJson(reader)
                    mask = mask and 0xffffffdf.toInt()
                }

                6 -> {
                    verified = booleanAdapter.fromJson(reader)
                        ?: throw Util.unexpectedNull("verified", "verified", reader)
                    mask = mask and 0xffffffbf.toInt()
                }

                7 -> {
                    // The timestamps clear no mask bit because they have no default. Their
                    // presence is checked after the loop instead.
                    verifiedAt = longAtKusDateAdapter.fromJson(reader)
                        ?: throw Util.unexpectedNull("verifiedAt", "verifiedAt", reader)
                }

                8 -> {
                    createdAt = longAtKusDateAdapter.fromJson(reader)
                        ?: throw Util.unexpectedNull("createdAt", "createdAt", reader)
                }

                9 -> {
                    updatedAt = longAtKusDateAdapter.fromJson(reader)
                        ?: throw Util.unexpectedNull("updatedAt", "updatedAt", reader)
                }

                -1 -> {
                    reader.skipName()
                    reader.skipValue()
                }

            }
        }
        reader.endObject()
        // The lookup needs the constructor's exact parameter list: the ten field types, then the
        // Int mask, then the marker. If the model's fields change, this list and the newInstance
        // arguments must change together.
        val localConstructor: Constructor<KusIdentifiedCustomer> = constructorRef ?: KusIdentifiedCustomer::class.java.getDeclaredConstructor(
            String::class.java, Any::class.java, String::class.java, String::class.java, String::class.java,
            String::class.java, Boolean::class.javaPrimitiveType, Long::class.javaPrimitiveType, Long::class.javaPrimitiveType,
            Long::class.javaPrimitiveType, Int::class.javaPrimitiveType, Util.DEFAULT_CONSTRUCTOR_MARKER
        ).also { constructorRef = it }
        // A missing timestamp is only detected here, after the whole object has been read and the
        // constructor resolved.
        val verifiedAtLocal: Long = verifiedAt ?: throw Util.missingProperty("verifiedAt", "verifiedAt", reader)
        val createdAtLocal: Long = createdAt ?: throw Util.missingProperty("createdAt", "createdAt", reader)
        val updatedAtLocal: Long = updatedAt ?: throw Util.missingProperty("updatedAt", "updatedAt", reader)
        // The trailing null fills the marker parameter, and the mask tells the constructor which
        // arguments to replace with defaults.
        return localConstructor.newInstance(
            id, rawJson, customerId, trackingId, email, externalId, verified, verifiedAtLocal, createdAtLocal, updatedAtLocal,
            mask, null
        )
    }

    override fun toJson(writer: JsonWriter, value: KusIdentifiedCustomer?) {
        if (value == null) {
            throw NullPointerException("value was null! Wrap in .nullSafe() to write nullable values.")
        }
        writer.beginObject()
        writer.name("id")
        nullableStringAdapter.toJson(writer, value.id)
        writer.name("rawJson")
        nullableAnyAdapter.toJson(writer, value.rawJson)
        writer.name("customerId")
        nullableStringAdapter.toJson(writer, value.customerId)
        writer.name("trackingId")
        nullableStringAdapter.toJson(writer, value.trackingId)
        writer.name("email")
        nullableStringAdapter.toJson(writer, value.email)
        writer.name("externalId")
        nullableStringAdapter.toJson(writer, value.externalId)
        writer.name("verified")
        booleanAdapter.toJson(writer, value.verified)
        writer.name("verifiedAt")
        longAtKusDateAdapter.toJson(writer, value.verifiedAt)
        writer.name("createdAt")
        longAtKusDateAdapter.toJson(writer, value.createdAt)
        writer.name("updatedAt")
        longAtKusDateAdapter.toJson(writer, value.updatedAt)
        writer.endObject()
    }

    override fun toString(): String = buildString(43) {
        append("GeneratedJsonAdapter(").append("KusIdentifiedCustomer").append(')')
    }
}
