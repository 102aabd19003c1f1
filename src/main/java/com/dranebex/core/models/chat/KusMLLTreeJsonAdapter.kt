/*
 * Maps KusMLLTree to and from a JSON object whose one required "tree" key holds a KusMLLChild,
 * handing that value to the adapter Moshi supplies for KusMLLChild. fromJson skips other keys and
 * fails if "tree" is absent or null, and toJson writes only that one key.
 */
package com.dranebex.core.models.chat

import com.squareup.moshi.JsonAdapter
import com.squareup.moshi.JsonReader
import com.squareup.moshi.JsonWriter
import com.squareup.moshi.Moshi
import com.squareup.moshi.internal.Util

internal class KusMLLTreeJsonAdapter(moshi: Moshi) : JsonAdapter<KusMLLTree>() {
  private val options: JsonReader.Options = JsonReader.Options.of("tree")
  private val kusMLLChildAdapter: JsonAdapter<KusMLLChild> = moshi.adapter(KusMLLChild::class.java, emptySet(), "tree")

  override fun toString(): String = "GeneratedJsonAdapter(KusMLLTree)"

  override fun fromJson(reader: JsonReader): KusMLLTree {
    var tree: KusMLLChild? = null
    reader.beginObject()
    while (reader.hasNext()) {
      when (reader.selectName(options)) {
        0 -> {
          // If "tree" appears twice, the later value replaces the earlier one.
          tree = kusMLLChildAdapter.fromJson(reader) ?: throw Util.unexpectedNull("tree", "tree", reader)
        }
        -1 -> {
          // An unknown key is consumed together with its value, so the loop stays lined up on the
          // next key.
          reader.skipName()
          reader.skipValue()
        }
      }
    }
    reader.endObject()
    return KusMLLTree(
      tree = tree ?: throw Util.missingProperty("tree", "tree", reader)
    )
  }

  override fun toJson(writer: JsonWriter, value: KusMLLTree?) {
    if (value == null) {
      throw NullPointerException("value was null! Wrap in .nullSafe() to write nullable values.")
    }
    writer.beginObject()
    writer.name("tree")
    kusMLLChildAdapter.toJson(writer, value.tree)
    writer.endObject()
  }
}
