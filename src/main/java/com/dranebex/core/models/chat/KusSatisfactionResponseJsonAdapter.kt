/*
 * Converts KusSatisfactionResponse to and from a JSON object with four nullable keys: status,
 * answers, rating and scheduledFor. Each key goes through its own delegate adapter, taken from
 * Moshi at construction. Reading notes in a bitmask which keys appeared. It then builds the object
 * by reflection, through the Kotlin constructor that fills absent parameters with their declared
 * defaults, and caches that constructor after the first lookup. Writing emits the four keys in
 * fixed order.
 */
package com.dranebex.core.models.chat

import com.dranebex.core.adapters.moshi.KusOptionalDate
import com.squareup.moshi.JsonAdapter
import com.squareup.moshi.JsonReader
import com.squareup.moshi.JsonWriter
import com.squareup.moshi.Moshi
import com.squareup.moshi.Types
import com.squareup.moshi.internal.Util
import java.lang.reflect.Constructor

class KusSatisfactionResponseJsonAdapter(
        moshi: Moshi
) : JsonAdapter<KusSatisfactionResponse>() {

    /**
     * selectName in fromJson returns an index into this list, so the order here must match when
     * branches 0 to 3.
     */
    private val options: JsonReader.Options = JsonReader.Options.of("status",
            "answers", "rating", "scheduledFor")

    private val nullableKusSatisfactionStatusAdapter:
            JsonAdapter<KusSatisfactionStatus?> = moshi.adapter(KusSatisfactionStatus::class.java,
            emptySet(), "status")

    private val nullableListOfKusSatisfactionAnswerAdapter:
            JsonAdapter<List<KusSatisfactionAnswer>?> =
            moshi.adapter(Types.newParameterizedType(List::class.java, KusSatisfactionAnswer::class.java),
                    emptySet(), "answers")

    private val nullableIntAdapter: JsonAdapter<Int?> = moshi.adapter(Int::class.javaObjectType,
            emptySet(), "rating")

    /**
     * The qualifier is read back from this field by reflection using the field name in the string,
     * so that string must keep matching the property name, or the qualified Long adapter will not
     * be found.
     */
    @field:KusOptionalDate
    private val nullableLongAtKusOptionalDateAdapter: JsonAdapter<Long?> =
            moshi.adapter(Long::class.javaObjectType,
                    Types.getFieldJsonQualifierAnnotations(KusSatisfactionResponseJsonAdapter::class.java,
                            "nullableLongAtKusOptionalDateAdapter"), "scheduledFor")

    @Volatile
    private var constructorRef: Constructor<KusSatisfactionResponse>? = null

    override fun toString(): String = buildString(45) {
        append("GeneratedJsonAdapter(").append("KusSatisfactionResponse").append(')') }

    override fun fromJson(reader: JsonReader): KusSatisfactionResponse {
        var status: KusSatisfactionStatus? = null
        var answers: List<KusSatisfactionAnswer>? = null
        var rating: Int? = null
        var scheduledFor: Long? = null
        // The mask starts with every bit set, and each key that appears clears its own bit; a bit
        // still set tells the constructor to use that parameter's default. For example, an object
        // with only "rating" ends with 0xfffffffb, so status, answers and scheduledFor take their
        // defaults. An explicit JSON null still clears the bit, so null is passed instead of the
        // default.
        var mask0 = -1
        reader.beginObject()
        while (reader.hasNext()) {
            when (reader.selectName(this.options)) {
                0 -> {
                    status = this.nullableKusSatisfactionStatusAdapter.fromJson(reader)
                    mask0 = mask0 and 0xfffffffe.toInt()
                }
                1 -> {
                    answers = this.nullableListOfKusSatisfactionAnswerAdapter.fromJson(reader)
                    mask0 = mask0 and 0xfffffffd.toInt()
                }
                2 -> {
                    rating = this.nullableIntAdapter.fromJson(reader)
                    mask0 = mask0 and 0xfffffffb.toInt()
                }
                3 -> {
                    scheduledFor = this.nullableLongAtKusOptionalDateAdapter.fromJson(reader)
                    mask0 = mask0 and 0xfffffff7.toInt()
                }
                -1 -> {
                    // Unknown keys are skipped, both name and value, so extra fields do not make
                    // parsing fail.
                    reader.skipName()
                    reader.skipValue()
                }
            }
        }
        reader.endObject()
        // The parameter list is the four fields, the mask as a primitive int, and the marker type
        // that Kotlin appends to its defaults-handling constructor. Null is passed for the marker
        // argument.
        val localConstructor = this.constructorRef ?: KusSatisfactionResponse::class.java.getDeclaredConstructor(
                KusSatisfactionStatus::class.java,
                List::class.java,
                Int::class.javaObjectType,
                Long::class.javaObjectType,
                Int::class.javaPrimitiveType,
                Util.DEFAULT_CONSTRUCTOR_MARKER
        ).also { this.constructorRef = it }
        return localConstructor.newInstance(
                status,
                answers,
                rating,
                scheduledFor,
                mask0,
                null
        )
    }

    override fun toJson(writer: JsonWriter, value: KusSatisfactionResponse?) {
        if (value == null) {
            throw NullPointerException("value was null! Wrap in .nullSafe() to write nullable values.")
        }
        writer.beginObject()
        writer.name("status")
        this.nullableKusSatisfactionStatusAdapter.toJson(writer, value.status)
        writer.name("answers")
        this.nullableListOfKusSatisfactionAnswerAdapter.toJson(writer, value.answers)
        writer.name("rating")
        this.nullableIntAdapter.toJson(writer, value.rating)
        writer.name("scheduledFor")
        this.nullableLongAtKusOptionalDateAdapter.toJson(writer, value.scheduledFor)
        writer.endObject()
    }
}
