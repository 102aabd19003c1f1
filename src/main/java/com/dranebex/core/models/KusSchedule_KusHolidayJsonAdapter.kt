/*
 * Reads and writes a KusSchedule.KusHoliday as a JSON object with the keys name, startDate and
 * endDate (both read and written through one KusDate-qualified Long adapter) and enabled. fromJson
 * collects the values in locals and records in a bitmask which dates were present. It then calls a
 * reflective constructor that uses the class defaults for absent dates; that constructor is cached
 * in constructorRef.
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

internal class KusSchedule_KusHolidayJsonAdapter(
    moshi: Moshi
) : JsonAdapter<KusSchedule.KusHoliday>() {
    /**
     * selectName returns a key's index in this list, so the branches 0 to 3 in fromJson must keep
     * this order.
     */
    private val options: JsonReader.Options = JsonReader.Options.of("name", "startDate", "endDate",
        "enabled")

    private val stringAdapter: JsonAdapter<String> = moshi.adapter(String::class.java, emptySet(),
        "name")

    @field:KusDate
    private val longAtKusDateAdapter: JsonAdapter<Long> =
        moshi.adapter(Long::class.javaPrimitiveType,
        Types.getFieldJsonQualifierAnnotations(KusSchedule_KusHolidayJsonAdapter::class.java,
        "longAtKusDateAdapter"), "startDate")

    private val booleanAdapter: JsonAdapter<Boolean> = moshi.adapter(Boolean::class.javaPrimitiveType,
        emptySet(), "enabled")

    @Volatile
    private var constructorRef: Constructor<KusSchedule.KusHoliday>? = null

    override fun toString(): String = buildString(44) {
        append("GeneratedJsonAdapter(").append("KusSchedule.KusHoliday").append(')')
    }

    @Suppress("UNCHECKED_CAST")
    override fun fromJson(reader: JsonReader): KusSchedule.KusHoliday {
        // Zero is only a placeholder: if a date key is absent, its mask bit stays set and the
        // constructor uses its own default instead.
        var startDate: Long = 0L
        var endDate: Long = 0L
        var name: String? = null
        var enabled: Boolean? = null
        reader.beginObject()
        // A cleared bit marks a parameter read from JSON; set bits fall back to the constructor default
        var mask = -1
        while (reader.hasNext()) {
            when (reader.selectName(options)) {
                0 -> name = stringAdapter.fromJson(reader) ?: throw
                        Util.unexpectedNull("name", "name", reader)
                1 -> {
                    startDate = longAtKusDateAdapter.fromJson(reader) ?: throw Util.unexpectedNull(
                        "startDate", "startDate", reader)
                    // Clears bit 1. With JSON holding only startDate, mask ends as 0xfffffffd
                    // (-3), so endDate (bit 2 still set) takes its default.
                    mask = mask and 0xfffffffd.toInt()
                }
                2 -> {
                    endDate = longAtKusDateAdapter.fromJson(reader) ?: throw Util.unexpectedNull(
                        "endDate", "endDate", reader)
                    mask = mask and 0xfffffffb.toInt()
                }
                3 -> enabled = booleanAdapter.fromJson(reader) ?: throw Util.unexpectedNull("enabled",
                        "enabled", reader)
                -1 -> {
                    // Unknown keys are dropped along with their whole value, nested content
                    // included.
                    reader.skipName()
                    reader.skipValue()
                }
            }
        }
        reader.endObject()
        // Kotlin's default-argument constructor takes the extra Int mask and a marker. It is
        // looked up once and then reused from constructorRef.
        @Suppress("DEPRECATION")
        val localConstructor: Constructor<KusSchedule.KusHoliday> = this.constructorRef ?:
        KusSchedule.KusHoliday::class.java.getDeclaredConstructor(
            String::class.java,
            Long::class.javaPrimitiveType,
            Long::class.javaPrimitiveType,
            Boolean::class.javaPrimitiveType,
            Int::class.javaPrimitiveType,
            Util.DEFAULT_CONSTRUCTOR_MARKER).also {
                this.constructorRef = it }
        // name and enabled never clear a bit and have no default here; a missing key makes
        // missingProperty throw. The final null fills the marker slot.
        return localConstructor.newInstance(
                name ?: throw Util.missingProperty("name", "name", reader),
                startDate,
                endDate,
                enabled ?: throw Util.missingProperty("enabled", "enabled", reader),
                mask,
                null
                )
    }

    override fun toJson(writer: JsonWriter, value: KusSchedule.KusHoliday?) {
        if (value == null) {
            throw NullPointerException("value was null! Wrap in .nullSafe() to write nullable values.")
        }
        writer.beginObject()
        writer.name("name")
        stringAdapter.toJson(writer, value.name)
        writer.name("startDate")
        longAtKusDateAdapter.toJson(writer, value.startDate)
        writer.name("endDate")
        longAtKusDateAdapter.toJson(writer, value.endDate)
        writer.name("enabled")
        booleanAdapter.toJson(writer, value.enabled)
        writer.endObject()
    }
}
