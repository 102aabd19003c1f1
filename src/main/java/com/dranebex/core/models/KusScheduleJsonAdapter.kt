/*
 * Converts KusSchedule to and from a JSON object with Moshi. fromJson reads each key into a
 * nullable local and builds the schedule only after the closing brace. At that point name, hours,
 * timezone and the "default" flag must be present and non-null, while id, rawJson and holidays may
 * be absent or null. The JSON key "default" maps to the Kotlin property enabled in both
 * directions. Delegate adapters are created once in the constructor and shared, so one string
 * adapter serves both name and timezone.
 */
package com.dranebex.core.models

import com.squareup.moshi.JsonAdapter
import com.squareup.moshi.JsonReader
import com.squareup.moshi.JsonWriter
import com.squareup.moshi.Moshi
import com.squareup.moshi.Types
import com.squareup.moshi.internal.Util

class KusScheduleJsonAdapter(
    moshi: Moshi
) : JsonAdapter<KusSchedule>() {
  /**
   * Positions here line up with the when branches in fromJson. Index 5 is the JSON name "default",
   * whose value is stored in enabled.
   */
  private val options: JsonReader.Options = JsonReader.Options.of("id", "rawJson", "name", "hours",
      "timezone", "default", "holidays")

  private val nullableStringAdapter: JsonAdapter<String?> = moshi.adapter<String?>(String::class.java,
      emptySet(), "id")

  /**
   * A plain Any delegate lets rawJson hold whatever JSON value appears, read as Moshi's generic
   * maps, lists, strings, numbers, booleans or null.
   */
  private val nullableAnyAdapter: JsonAdapter<Any?> = moshi.adapter<Any?>(Any::class.java,
      emptySet(), "rawJson")

  private val stringAdapter: JsonAdapter<String> = moshi.adapter<String>(String::class.java,
      emptySet(), "name")

  /**
   * Int::class.javaObjectType yields java.lang.Integer because type arguments of a parameterized
   * type must be reference types. The expected shape is an object whose names are read as
   * integers, each mapping to a list of integer lists.
   */
  private val mapOfIntListOfListOfIntAdapter: JsonAdapter<Map<Int, List<List<Int>>>> =
      moshi.adapter<Map<Int, List<List<Int>>>>(Types.newParameterizedType(Map::class.java,
      Int::class.javaObjectType, Types.newParameterizedType(List::class.java,
      Types.newParameterizedType(List::class.java, Int::class.javaObjectType))), emptySet(),
      "hours")

  /**
   * The "enabled" label names the Kotlin property; the JSON key this delegate actually reads and
   * writes is "default".
   */
  private val booleanAdapter: JsonAdapter<Boolean> = moshi.adapter<Boolean>(Boolean::class.java,
      emptySet(), "enabled")

  private val nullableListOfKusHolidayAdapter: JsonAdapter<List<KusSchedule.KusHoliday>?> =
      moshi.adapter<List<KusSchedule.KusHoliday>?>(Types.newParameterizedType(List::class.java,
      KusSchedule.KusHoliday::class.java), emptySet(), "holidays")

  override fun toString(): String = buildString(33) {
      append("GeneratedJsonAdapter(").append("KusSchedule").append(')')
    }

  override fun fromJson(reader: JsonReader): KusSchedule {
    var id: String? = null
    var rawJson: Any? = null
    var name: String? = null
    var hours: Map<Int, List<List<Int>>>? = null
    var timezone: String? = null
    var enabled: Boolean? = null
    var holidays: List<KusSchedule.KusHoliday>? = null
    reader.beginObject()
    while (reader.hasNext()) {
      when (reader.selectName(options)) {
        0 -> id = nullableStringAdapter.fromJson(reader)
        1 -> rawJson = nullableAnyAdapter.fromJson(reader)
        // A JSON null for a required key fails immediately via unexpectedNull, which reports the
        // property name, the JSON name and the reader's path.
        2 -> name = stringAdapter.fromJson(reader) ?: throw Util.unexpectedNull("name", "name",
            reader)
        3 -> hours = mapOfIntListOfListOfIntAdapter.fromJson(reader) ?: throw
            Util.unexpectedNull("hours", "hours", reader)
        4 -> timezone = stringAdapter.fromJson(reader) ?: throw Util.unexpectedNull("timezone",
            "timezone", reader)
        // Here the property name is enabled but the JSON name passed is "default", so the error
        // points at the key actually present in the input.
        5 -> enabled = booleanAdapter.fromJson(reader) ?: throw Util.unexpectedNull("enabled",
            "default", reader)
        6 -> holidays = nullableListOfKusHolidayAdapter.fromJson(reader)
        -1 -> {
          // Unknown name, skip it.
          reader.skipName()
          reader.skipValue()
        }
      }
    }
    reader.endObject()
    // Missing required keys are detected only here, after the whole object has been consumed. For
    // input {"name":"a"} the hours argument throws missingProperty first, since named arguments
    // are evaluated in the order written.
    return KusSchedule(
        id = id,
        rawJson = rawJson,
        name = name ?: throw Util.missingProperty("name", "name", reader),
        hours = hours ?: throw Util.missingProperty("hours", "hours", reader),
        timezone = timezone ?: throw Util.missingProperty("timezone", "timezone", reader),
        enabled = enabled ?: throw Util.missingProperty("enabled", "default", reader),
        holidays = holidays
    )
  }

  /**
   * Null is rejected here as well. The nullable fields id, rawJson and holidays are still handed
   * to their delegates under their keys even when null.
   */
  override fun toJson(writer: JsonWriter, value: KusSchedule?) {
    if (value == null) {
      throw NullPointerException("value was null! Wrap in .nullSafe() to write nullable values.")
    }
    writer.beginObject()
    writer.name("id")
    nullableStringAdapter.toJson(writer, value.id)
    writer.name("rawJson")
    nullableAnyAdapter.toJson(writer, value.rawJson)
    writer.name("name")
    stringAdapter.toJson(writer, value.name)
    writer.name("hours")
    mapOfIntListOfListOfIntAdapter.toJson(writer, value.hours)
    writer.name("timezone")
    stringAdapter.toJson(writer, value.timezone)
    // The enabled flag goes back out under "default", matching the key fromJson reads at index 5.
    writer.name("default")
    booleanAdapter.toJson(writer, value.enabled)
    writer.name("holidays")
    nullableListOfKusHolidayAdapter.toJson(writer, value.holidays)
    writer.endObject()
  }
}
