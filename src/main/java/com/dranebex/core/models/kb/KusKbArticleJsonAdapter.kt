/*
 * Converts KusKbArticle to and from a JSON object of fourteen keys, where the key article holds
 * the articleId property. fromJson reads each key through a per-type adapter and rejects an
 * explicit null for title, lang, published, scope, version, slug and hash. After the object
 * closes, it rejects a missing title, lang, version, slug or hash. Missing published, scope and
 * rawJson fall back to constructor defaults through a bitmask passed to a reflective constructor,
 * and toJson writes every key back in the same order.
 */
package com.dranebex.core.models.kb

import com.dranebex.core.adapters.moshi.KusOptionalDate
import com.squareup.moshi.JsonAdapter
import com.squareup.moshi.JsonReader
import com.squareup.moshi.JsonWriter
import com.squareup.moshi.Moshi
import com.squareup.moshi.Types
import com.squareup.moshi.internal.Util
import java.lang.reflect.Constructor

internal class KusKbArticleJsonAdapter(moshi: Moshi) : JsonAdapter<KusKbArticle>() {
  /**
   * Positions in this list are the case numbers of the when in fromJson; the first entry is the
   * JSON name article, not articleId.
   */
  private val options: JsonReader.Options = JsonReader.Options.of("article", "title",
      "metaDescription", "htmlBody", "lang", "published", "scope", "updatedAt", "version", "kbUrl",
      "knowledgeBaseId", "slug", "hash", "rawJson")

  private val nullableStringAdapter: JsonAdapter<String?> = moshi.adapter(
      String::class.java, emptySet(), "articleId")

  private val stringAdapter: JsonAdapter<String> = moshi.adapter(
      String::class.java, emptySet(), "title")

  private val booleanAdapter: JsonAdapter<Boolean> = moshi.adapter(
      Boolean::class.javaPrimitiveType, emptySet(), "published")

  private val kBArticleScopeAdapter: JsonAdapter<KusKbArticle.KBArticleScope> =
      moshi.adapter(KusKbArticle.KBArticleScope::class.java, emptySet(), "scope")

  /**
   * The qualifier annotations for this adapter are read reflectively from this field by its name,
   * so renaming the field without changing the string below breaks the lookup.
   */
  @field:KusOptionalDate
  private val nullableLongAtKusOptionalDateAdapter: JsonAdapter<Long?> = moshi.adapter(
      Long::class.javaObjectType,
      Types.getFieldJsonQualifierAnnotations(KusKbArticleJsonAdapter::class.java,
          "nullableLongAtKusOptionalDateAdapter"), "updatedAt")

  private val longAdapter: JsonAdapter<Long> = moshi.adapter(
      Long::class.javaPrimitiveType, emptySet(), "version")

  private val nullableAnyAdapter: JsonAdapter<Any?> = moshi.adapter(
      Any::class.java, emptySet(), "rawJson")

  @Volatile
  private var constructorRef: Constructor<KusKbArticle>? = null

  override fun toString(): String = buildString(34) {
      append("GeneratedJsonAdapter(").append("KusKbArticle").append(')')
    }

  override fun fromJson(reader: JsonReader): KusKbArticle {
    var articleId: String? = null
    var title: String? = null
    var metaDescription: String? = null
    var htmlBody: String? = null
    var lang: String? = null
    // Starts as false only to hold a value; when published is absent its mask bit stays set, so
    // the constructor's default is used instead of this false.
    var published: Boolean? = false
    var scope: KusKbArticle.KBArticleScope? = null
    var updatedAt: Long? = null
    var version: Long? = null
    var kbUrl: String? = null
    var knowledgeBaseId: String? = null
    var slug: String? = null
    var hash: String? = null
    var rawJson: Any? = null
    // A set bit i makes constructor parameter i take its default, counting the unread first
    // parameter as bit 0; reading only published and scope clears bits 6 and 7, giving 0xffffff3f.
    var mask0 = -1
    reader.beginObject()
    while (reader.hasNext()) {
      when (reader.selectName(options)) {
        0 -> articleId = nullableStringAdapter.fromJson(reader)
        1 -> {
          title = stringAdapter.fromJson(reader)
          // stringAdapter yields null only for a JSON null, which is rejected here; a missing
          // title is caught after the loop by missingProperty.
          if (title == null) {
            throw Util.unexpectedNull("title", "title", reader)
          }
        }
        2 -> metaDescription = nullableStringAdapter.fromJson(reader)
        3 -> htmlBody = nullableStringAdapter.fromJson(reader)
        4 -> {
          lang = stringAdapter.fromJson(reader)
          if (lang == null) {
            throw Util.unexpectedNull("lang", "lang", reader)
          }
        }
        5 -> {
          published = booleanAdapter.fromJson(reader)
          if (published == null) {
            throw Util.unexpectedNull("published", "published", reader)
          }
          mask0 = mask0 and 0xffffffbf.toInt()
        }
        6 -> {
          scope = kBArticleScopeAdapter.fromJson(reader)
          if (scope == null) {
            throw Util.unexpectedNull("scope", "scope", reader)
          }
          mask0 = mask0 and 0xffffff7f.toInt()
        }
        // Decoded through the qualified adapter, so the KusOptionalDate handling applies to this
        // key alone.
        7 -> updatedAt = nullableLongAtKusOptionalDateAdapter.fromJson(reader)
        8 -> {
          version = longAdapter.fromJson(reader)
          if (version == null) {
            throw Util.unexpectedNull("version", "version", reader)
          }
        }
        9 -> kbUrl = nullableStringAdapter.fromJson(reader)
        10 -> knowledgeBaseId = nullableStringAdapter.fromJson(reader)
        11 -> {
          slug = stringAdapter.fromJson(reader)
          if (slug == null) {
            throw Util.unexpectedNull("slug", "slug", reader)
          }
        }
        12 -> {
          hash = stringAdapter.fromJson(reader)
          if (hash == null) {
            throw Util.unexpectedNull("hash", "hash", reader)
          }
        }
        13 -> {
          rawJson = nullableAnyAdapter.fromJson(reader)
          // Clearing bit 14 marks rawJson as supplied, even when its value is a JSON null.
          mask0 = mask0 and 0xffffbfff.toInt()
        }
        -1 -> {
          // Unknown name, skip it.
          reader.skipName()
          // Unknown keys are consumed with their values so the loop can move on to the next name.
          reader.skipValue()
        }
      }
    }
    reader.endObject()
    // Lists the fifteen property types, then the Int mask and the marker type, in the same order
    // as the newInstance arguments below.
    val localConstructor = constructorRef ?:
        KusKbArticle::class.java.getDeclaredConstructor(String::class.java, String::class.java,
            String::class.java, String::class.java, String::class.java, String::class.java,
            Boolean::class.javaPrimitiveType,
            KusKbArticle.KBArticleScope::class.java, Long::class.javaObjectType,
            Long::class.javaPrimitiveType, String::class.java, String::class.java, String::class.java,
            String::class.java, Any::class.java, Int::class.javaPrimitiveType,
            Util.DEFAULT_CONSTRUCTOR_MARKER).also { constructorRef = it }
    // The first constructor parameter is not read from JSON and is left to its default.
    return localConstructor.newInstance(null, articleId,
        title ?: throw Util.missingProperty("title", "title", reader),
        metaDescription, htmlBody,
        lang ?: throw Util.missingProperty("lang", "lang", reader),
        published,
        scope,
        updatedAt,
        version ?: throw Util.missingProperty("version", "version", reader),
        kbUrl,
        knowledgeBaseId,
        slug ?: throw Util.missingProperty("slug", "slug", reader),
        hash ?: throw Util.missingProperty("hash", "hash", reader),
        rawJson,
        mask0,
        null
    )
  }

  override fun toJson(writer: JsonWriter, value: KusKbArticle?) {
    if (value == null) {
      throw NullPointerException("value was null! Wrap in .nullSafe() to write nullable values.")
    }
    // Every key is written, with the same names and order as options, so articleId goes out again
    // under article, and nullable properties go through the nullable adapters.
    writer.beginObject()
    writer.name("article")
    nullableStringAdapter.toJson(writer, value.articleId)
    writer.name("title")
    stringAdapter.toJson(writer, value.title)
    writer.name("metaDescription")
    nullableStringAdapter.toJson(writer, value.metaDescription)
    writer.name("htmlBody")
    nullableStringAdapter.toJson(writer, value.htmlBody)
    writer.name("lang")
    stringAdapter.toJson(writer, value.lang)
    writer.name("published")
    booleanAdapter.toJson(writer, value.published)
    writer.name("scope")
    kBArticleScopeAdapter.toJson(writer, value.scope)
    writer.name("updatedAt")
    nullableLongAtKusOptionalDateAdapter.toJson(writer, value.updatedAt)
    writer.name("version")
    longAdapter.toJson(writer, value.version)
    writer.name("kbUrl")
    nullableStringAdapter.toJson(writer, value.kbUrl)
    writer.name("knowledgeBaseId")
    nullableStringAdapter.toJson(writer, value.knowledgeBaseId)
    writer.name("slug")
    stringAdapter.toJson(writer, value.slug)
    writer.name("hash")
    stringAdapter.toJson(writer, value.hash)
    writer.name("rawJson")
    nullableAnyAdapter.toJson(writer, value.rawJson)
    writer.endObject()
  }
}
