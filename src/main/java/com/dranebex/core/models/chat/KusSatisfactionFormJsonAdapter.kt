/*
 * Converts KusSatisfactionForm to and from JSON with Moshi, using one adapter per field type built
 * once in the constructor. fromJson reads fields into local nullables and records in a bitmask
 * which of id and rawJson were present. It then calls a reflective constructor that takes that
 * mask, so id and rawJson take their Kotlin defaults when absent. The six other fields fail on
 * explicit null while reading and on absence after the object closes. The constructor lookup is
 * cached across calls in a volatile field.
 */
package com.dranebex.core.models.chat

import com.squareup.moshi.JsonAdapter
import com.squareup.moshi.JsonReader
import com.squareup.moshi.JsonWriter
import com.squareup.moshi.Moshi
import com.squareup.moshi.Types
import com.squareup.moshi.internal.Util
import java.lang.reflect.Constructor

internal class KusSatisfactionFormJsonAdapter(
  moshi: Moshi
) : JsonAdapter<KusSatisfactionForm>() {
  /**
   * Each name's position is the branch number in fromJson, from 0 for id to 7 for questions.
   */
  private val options: JsonReader.Options = JsonReader.Options.of("id", "rawJson", "name", "enabled",
      "scale", "introduction", "ratingPrompt", "questions")

  /**
   * Typed nullable so a JSON null id is kept as null; stringAdapter below comes from the same
   * lookup but is paired with explicit unexpectedNull checks.
   */
  private val nullableStringAdapter: JsonAdapter<String?> =
      moshi.adapter<String>(kotlin.String::class.java, emptySet(), "id")

  /**
   * Accepts any JSON value, read as Moshi's plain maps, lists, strings, numbers, booleans or null.
   */
  private val nullableAnyAdapter: JsonAdapter<Any?> =
      moshi.adapter<Any>(kotlin.Any::class.java, emptySet(), "rawJson")

  private val stringAdapter: JsonAdapter<String> =
      moshi.adapter<String>(kotlin.String::class.java, emptySet(), "name")

  private val booleanAdapter: JsonAdapter<Boolean> =
      moshi.adapter<Boolean>(kotlin.Boolean::class.javaPrimitiveType, emptySet(), "enabled")

  private val kusSatisfactionScaleAdapter: JsonAdapter<KusSatisfactionScale> =
      moshi.adapter<KusSatisfactionScale>(KusSatisfactionScale::class.java, emptySet(), "scale")

  private val listOfKusSatisfactionQuestionAdapter:
      JsonAdapter<List<KusSatisfactionQuestion>> =
          moshi.adapter<List<KusSatisfactionQuestion>>(Types.newParameterizedType(kotlin.collections.List::class.java, KusSatisfactionQuestion::class.java), emptySet(),
      "questions")

  /**
   * Volatile so other threads see the cached lookup; a race only repeats getDeclaredConstructor,
   * and each thread stores an equivalent constructor.
   */
  @Volatile
  private var constructorRef: Constructor<KusSatisfactionForm>? = null

  public override fun fromJson(reader: JsonReader): KusSatisfactionForm {
    // Each bit still set tells the synthetic constructor to use that parameter's default value
    var mask0 = -1
    var id: String? = null
    var rawJson: Any? = null
    var name: String? = null
    var enabled: Boolean? = null
    var scale: KusSatisfactionScale? = null
    var introduction: String? = null
    var ratingPrompt: String? = null
    var questions: List<KusSatisfactionQuestion>? = null

    reader.beginObject()
    while (reader.hasNext()) {
      when (reader.selectName(options)) {
        0 -> {
          id = nullableStringAdapter.fromJson(reader)
          // Clearing bit 0 marks id as supplied: -1 and 0xfffffffe gives 0xfffffffe, so a parsed
          // null id is passed on rather than replaced by the default.
          mask0 = mask0 and 0xfffffffe.toInt()
        }
        1 -> {
          rawJson = nullableAnyAdapter.fromJson(reader)
          // Bit 1 belongs to rawJson; with both fields present the mask ends as 0xfffffffc, which
          // is -4.
          mask0 = mask0 and 0xfffffffd.toInt()
        }
        2 -> name = stringAdapter.fromJson(reader) ?: throw Util.unexpectedNull("name", "name",
            reader)
        3 -> enabled = booleanAdapter.fromJson(reader) ?: throw Util.unexpectedNull("enabled",
            "enabled", reader)
        4 -> scale = kusSatisfactionScaleAdapter.fromJson(reader) ?: throw Util.unexpectedNull("scale",
            "scale", reader)
        5 -> introduction = stringAdapter.fromJson(reader) ?: throw Util.unexpectedNull("introduction",
            "introduction", reader)
        6 -> ratingPrompt = stringAdapter.fromJson(reader) ?: throw Util.unexpectedNull("ratingPrompt",
            "ratingPrompt", reader)
        7 -> questions = listOfKusSatisfactionQuestionAdapter.fromJson(reader) ?: throw Util.unexpectedNull("questions",
            "questions", reader)
        -1 -> {
          // Unknown name, skip it.
          reader.skipName()
          reader.skipValue()
        }
      }
    }
    reader.endObject()
    // The parameter types are the eight properties in declaration order, then the Int mask and the
    // marker type, matching Kotlin's default-argument constructor.
    val localConstructor: Constructor<KusSatisfactionForm> = this.constructorRef
        ?: KusSatisfactionForm::class.java.getDeclaredConstructor(String::class.java,
            Any::class.java, String::class.java, Boolean::class.javaPrimitiveType,
            KusSatisfactionScale::class.java, String::class.java, String::class.java,
            List::class.java, Int::class.javaPrimitiveType, Util.DEFAULT_CONSTRUCTOR_MARKER)
            .also { this.constructorRef = it }
    // Argument order must match the parameter types above; the final null fills the marker
    // parameter.
    return localConstructor.newInstance(
        id,
        rawJson,
        name ?: throw Util.missingProperty("name", "name", reader),
        enabled ?: throw Util.missingProperty("enabled", "enabled", reader),
        scale ?: throw Util.missingProperty("scale", "scale", reader),
        introduction ?: throw Util.missingProperty("introduction", "introduction",
            reader),
        ratingPrompt ?: throw Util.missingProperty("ratingPrompt", "ratingPrompt",
            reader),
        questions ?: throw Util.missingProperty("questions", "questions", reader),
        mask0,
        null
    )
  }

  public override fun toJson(writer: JsonWriter, value: KusSatisfactionForm?) {
    if (value == null) {
      throw NullPointerException("value was null! Wrap in .nullSafe() to write nullable values.")
    }

    // Every field is written on each call; for a null id or rawJson, the writer's serializeNulls
    // setting decides whether the pair is emitted.
    writer.beginObject()
    writer.name("id")
    nullableStringAdapter.toJson(writer, value.id)
    writer.name("rawJson")
    nullableAnyAdapter.toJson(writer, value.rawJson)
    writer.name("name")
    stringAdapter.toJson(writer, value.name)
    writer.name("enabled")
    booleanAdapter.toJson(writer, value.enabled)
    writer.name("scale")
    kusSatisfactionScaleAdapter.toJson(writer, value.scale)
    writer.name("introduction")
    stringAdapter.toJson(writer, value.introduction)
    writer.name("ratingPrompt")
    stringAdapter.toJson(writer, value.ratingPrompt)
    writer.name("questions")
    listOfKusSatisfactionQuestionAdapter.toJson(writer, value.questions)
    writer.endObject()
  }

  /**
   * Names the target type, which helps when an adapter appears in error messages.
   */
  public override fun toString(): String = buildString(41) {
      append("GeneratedJsonAdapter(").append("KusSatisfactionForm").append(')') }
}
