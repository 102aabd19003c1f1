/*
 * Converts between JSON objects and KusKbCategory using Moshi, with a sub-adapter for each field
 * type. fromJson reads each recognised name into a local variable and clears a bit in a mask for
 * the four optional constructor parameters it fills. It then calls the class's synthetic defaults
 * constructor by reflection, so the class's declared defaults fill the slots whose bits are still
 * set. That constructor is looked up once and cached in constructorRef. toJson writes all twelve
 * names in a fixed order, whatever their values.
 */
package com.dranebex.core.models.kb

import com.dranebex.core.adapters.moshi.KusDate
import com.squareup.moshi.JsonAdapter
import com.squareup.moshi.JsonReader
import com.squareup.moshi.JsonWriter
import com.squareup.moshi.Moshi
import com.squareup.moshi.Types
import com.squareup.moshi.internal.Util
import java.lang.reflect.Constructor

class KusKbCategoryJsonAdapter(
    moshi: Moshi
) : JsonAdapter<KusKbCategory>() {
    /**
     * selectName returns the position in this list, so the order must match the indices in the
     * when branches of fromJson.
     */
    private val options: JsonReader.Options =
        JsonReader.Options.of("id", "title", "description", "disabled", "positions",
            "categoryPositions", "parent", "createdAt", "updatedAt", "published", "deleted",
            "rawJson")

    /**
     * Non-null string adapter: a JSON null for id makes fromJson throw rather than pass null on.
     */
    private val stringAdapter: JsonAdapter<String> =
        moshi.adapter(String::class.java, emptySet(), "id")

    private val nullableStringAdapter: JsonAdapter<String?> =
        moshi.adapter(String::class.java, emptySet(), "title")

    private val nullableBooleanAdapter: JsonAdapter<Boolean?> =
        moshi.adapter(Boolean::class.javaObjectType, emptySet(), "disabled")

    private val listOfStringAdapter: JsonAdapter<List<String>> =
        moshi.adapter(Types.newParameterizedType(List::class.java, String::class.java),
            emptySet(), "positions")

    // The qualifier is read back from this field to pick the date adapter.
    @field:KusDate
    private val longAtKusDateAdapter: JsonAdapter<Long> =
        moshi.adapter(Long::class.javaPrimitiveType, Types.getFieldJsonQualifierAnnotations(
            KusKbCategoryJsonAdapter::class.java, "longAtKusDateAdapter"), "createdAt")

    /**
     * Primitive boolean adapter, so a JSON null for published is rejected in fromJson.
     */
    private val booleanAdapter: JsonAdapter<Boolean> =
        moshi.adapter(Boolean::class.javaPrimitiveType, emptySet(), "published")

    /**
     * Reads any JSON value as Moshi's generic object form (maps, lists, strings, numbers, booleans
     * or null).
     */
    private val nullableAnyAdapter: JsonAdapter<Any?> =
        moshi.adapter(Any::class.java, emptySet(), "rawJson")

    /**
     * Cached reflective constructor; concurrent first calls may each look it up, and every lookup
     * yields the same constructor.
     */
    @Volatile
    private var constructorRef: Constructor<KusKbCategory>? = null

    override fun toString(): String = buildString(35) {
        append("GeneratedJsonAdapter(").append("KusKbCategory").append(')')
    }

    override fun fromJson(reader: JsonReader): KusKbCategory {
        // Starts with all bits set, meaning "use the default" for every defaultable parameter; bit
        // n matches constructor parameter n.
        var mask0 = -1
        var id: String? = null
        var title: String? = null
        var description: String? = null
        var disabled: Boolean? = null
        var positions: List<String>? = null
        var categoryPositions: List<String>? = null
        var parent: String? = null
        var createdAt: Long? = null
        var updatedAt: Long? = null
        var published: Boolean? = null
        var deleted: Boolean? = null
        var rawJson: Any? = null
        reader.beginObject()
        while (reader.hasNext()) {
            when (reader.selectName(options)) {
                0 -> {
                    // An explicit null throws, but an absent id leaves bit 0 set, so the
                    // constructor's default for id is used.
                    id = stringAdapter.fromJson(reader) ?: throw Util.unexpectedNull("id", "id",
                        reader)
                    // Inverted mask, as we explicitly want to zero the bit.
                    mask0 = mask0 and 0xfffffffe.toInt()
                }
                1 -> title = nullableStringAdapter.fromJson(reader)
                2 -> description = nullableStringAdapter.fromJson(reader)
                3 -> {
                    disabled = nullableBooleanAdapter.fromJson(reader)
                    // Clears bit 3, the disabled slot; 0xfffffff7 is every bit except the value 8.
                    mask0 = mask0 and 0xfffffff7.toInt()
                }
                4 -> positions = listOfStringAdapter.fromJson(reader) ?:
                throw Util.unexpectedNull("positions", "positions", reader)
                // Unlike id, these lists are required: a null throws here and absence throws at
                // construction.
                5 -> categoryPositions = listOfStringAdapter.fromJson(reader) ?: throw
                Util.unexpectedNull("categoryPositions", "categoryPositions", reader)
                6 -> parent = nullableStringAdapter.fromJson(reader)
                7 -> createdAt = longAtKusDateAdapter.fromJson(reader) ?: throw
                        Util.unexpectedNull("createdAt", "createdAt", reader)
                8 -> updatedAt = longAtKusDateAdapter.fromJson(reader) ?: throw
                        Util.unexpectedNull("updatedAt", "updatedAt", reader)
                9 -> published = booleanAdapter.fromJson(reader) ?: throw Util.unexpectedNull(
                    "published", "published", reader)
                10 -> {
                    deleted = nullableBooleanAdapter.fromJson(reader)
                    // Clears bit 10, the deleted slot (0x400). Example: JSON with id and disabled
                    // only gives mask 0xfffffff6, so deleted and rawJson fall back to defaults.
                    mask0 = mask0 and 0xfffffbff.toInt()
                }
                11 -> {
                    rawJson = nullableAnyAdapter.fromJson(reader)
                    // Clears bit 13 (0x2000), the rawJson slot, which sits after the two null list
                    // slots.
                    mask0 = mask0 and 0xffffdfff.toInt()
                }
                -1 -> {
                    // Unknown name, skip it.
                    reader.skipName()
                    reader.skipValue()
                }
            }
        }
        reader.endObject()
        // Signature of the synthetic defaults constructor: the fourteen declared parameters, then
        // the int mask and the marker. The types must stay in the same order as the class's
        // constructor or the lookup fails.
        @Suppress("UNCHECKED_CAST")
        val localConstructor = this.constructorRef ?:
        KusKbCategory::class.java.getDeclaredConstructor(String::class.java,
            String::class.java, String::class.java, Boolean::class.javaObjectType,
            List::class.java, List::class.java, String::class.java,
            Long::class.javaPrimitiveType!!, Long::class.javaPrimitiveType!!,
            Boolean::class.javaPrimitiveType!!, Boolean::class.javaObjectType,
            List::class.java, List::class.java, Any::class.java, Int::class.javaPrimitiveType!!,
            Util.DEFAULT_CONSTRUCTOR_MARKER).also { this.constructorRef = it }
        // Required fields that never appeared are reported here, after the whole object is read,
        // so the reader's path still points into this object.
        return localConstructor.newInstance(
            id,
            title,
            description,
            disabled,
            positions ?: throw Util.missingProperty("positions", "positions", reader),
            categoryPositions ?: throw Util.missingProperty("categoryPositions",
                "categoryPositions", reader),
            parent,
            createdAt ?: throw Util.missingProperty("createdAt", "createdAt", reader),
            updatedAt ?: throw Util.missingProperty("updatedAt", "updatedAt", reader),
            published ?: throw Util.missingProperty("published", "published", reader),
            deleted,
            null,
            null,
            rawJson,
            mask0,
            /* DefaultConstructorMarker */ null
        )
    }

    /**
     * Only the outer value must be non-null. Nullable fields go through their adapters, and the
     * writer's serializeNulls setting decides whether null names appear.
     */
    override fun toJson(writer: JsonWriter, value: KusKbCategory?) {
        if (value == null) {
            throw NullPointerException("value was null! Wrap in .nullSafe() to write nullable values.")
        }
        writer.beginObject()
        writer.name("id")
        stringAdapter.toJson(writer, value.id)
        writer.name("title")
        nullableStringAdapter.toJson(writer, value.title)
        writer.name("description")
        nullableStringAdapter.toJson(writer, value.description)
        writer.name("disabled")
        nullableBooleanAdapter.toJson(writer, value.disabled)
        writer.name("positions")
        listOfStringAdapter.toJson(writer, value.positions)
        writer.name("categoryPositions")
        listOfStringAdapter.toJson(writer, value.categoryPositions)
        writer.name("parent")
        nullableStringAdapter.toJson(writer, value.parent)
        writer.name("createdAt")
        // Uses the same KusDate-qualified adapter as reading, so the date format is the same in
        // both directions.
        longAtKusDateAdapter.toJson(writer, value.createdAt)
        writer.name("updatedAt")
        longAtKusDateAdapter.toJson(writer, value.updatedAt)
        writer.name("published")
        booleanAdapter.toJson(writer, value.published)
        writer.name("deleted")
        nullableBooleanAdapter.toJson(writer, value.deleted)
        writer.name("rawJson")
        nullableAnyAdapter.toJson(writer, value.rawJson)
        writer.endObject()
    }
}
