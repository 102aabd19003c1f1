/*
 * Converts KusRelationships to and from a JSON object with Moshi, one named key per relationship.
 * Reading walks the object once and matches each name against a fixed options table by index. Each
 * value goes to one of two shared delegate adapters: the list adapter for "attachments" and the
 * object adapter for the other thirteen keys. Every field is optional, so a key absent from the
 * input stays null. Writing emits all fourteen keys in the same fixed order as the table.
 */
package com.dranebex.core.models

import com.squareup.moshi.JsonAdapter
import com.squareup.moshi.JsonReader
import com.squareup.moshi.JsonWriter
import com.squareup.moshi.Moshi

class KusRelationshipsJsonAdapter(
    moshi: Moshi
) : JsonAdapter<KusRelationships>() {
  /**
   * The index order here is the contract with the when branches in fromJson. selectName returns a
   * position in this list, so reordering or inserting a name shifts the meaning of every branch
   * after it.
   */
  private val options: JsonReader.Options = JsonReader.Options.of("org", "customer",
      "sentBy", "attachments", "session", "template", "dialog", "node", "source", "target",
      "kb", "conversation", "mergedTo", "brand")

  /**
   * One delegate serves all thirteen single-object relationship keys. The trailing "org" is only a
   * label Moshi uses when reporting a failure to obtain the delegate; it does not tie the delegate
   * to that key.
   */
  private val nullableKusObjectRelationshipAdapter:
      JsonAdapter<KusObjectRelationship?> = moshi.adapter<KusObjectRelationship?>(
      KusObjectRelationship::class.java, emptySet(), "org")

  /**
   * Only the "attachments" key (index 3) is list-shaped, so it is the sole user of this delegate.
   */
  private val nullableKusListRelationshipAdapter:
      JsonAdapter<KusListRelationship?> = moshi.adapter<KusListRelationship?>(
      KusListRelationship::class.java, emptySet(), "attachments")

  /**
   * Capacity 38 is the exact length of the result: 21 characters for "GeneratedJsonAdapter(", 16
   * for the class name and 1 for the closing parenthesis.
   */
  override fun toString(): String = buildString(38) {
      append("GeneratedJsonAdapter(").append("KusRelationships").append(')')
    }

  /**
   * Each branch simply overwrites its local, so a key that appears twice keeps its last value, and
   * a key missing from the input leaves its field null.
   */
  override fun fromJson(reader: JsonReader): KusRelationships {
    var org: KusObjectRelationship? = null
    var customer: KusObjectRelationship? = null
    var sentBy: KusObjectRelationship? = null
    var attachments: KusListRelationship? = null
    var session: KusObjectRelationship? = null
    var template: KusObjectRelationship? = null
    var dialog: KusObjectRelationship? = null
    var node: KusObjectRelationship? = null
    var source: KusObjectRelationship? = null
    var target: KusObjectRelationship? = null
    var kb: KusObjectRelationship? = null
    var conversation: KusObjectRelationship? = null
    var mergedTo: KusObjectRelationship? = null
    var brand: KusObjectRelationship? = null
    reader.beginObject()
    while (reader.hasNext()) {
      when (reader.selectName(options)) {
        0 -> org = nullableKusObjectRelationshipAdapter.fromJson(reader)
        1 -> customer = nullableKusObjectRelationshipAdapter.fromJson(reader)
        2 -> sentBy = nullableKusObjectRelationshipAdapter.fromJson(reader)
        3 -> attachments = nullableKusListRelationshipAdapter.fromJson(reader)
        4 -> session = nullableKusObjectRelationshipAdapter.fromJson(reader)
        5 -> template = nullableKusObjectRelationshipAdapter.fromJson(reader)
        6 -> dialog = nullableKusObjectRelationshipAdapter.fromJson(reader)
        7 -> node = nullableKusObjectRelationshipAdapter.fromJson(reader)
        8 -> source = nullableKusObjectRelationshipAdapter.fromJson(reader)
        9 -> target = nullableKusObjectRelationshipAdapter.fromJson(reader)
        10 -> kb = nullableKusObjectRelationshipAdapter.fromJson(reader)
        11 -> conversation = nullableKusObjectRelationshipAdapter.fromJson(reader)
        12 -> mergedTo = nullableKusObjectRelationshipAdapter.fromJson(reader)
        13 -> brand = nullableKusObjectRelationshipAdapter.fromJson(reader)
        -1 -> {
          // Unknown name, skip it.
          reader.skipName()
          // skipValue must follow skipName so the reader also moves past the unknown entry's
          // value. Without it, the next selectName would meet that value where a name is expected.
          reader.skipValue()
        }
      }
    }
    // endObject consumes the closing brace, leaving the reader positioned after this object for
    // the caller.
    reader.endObject()
    // No presence checks run before construction because every relationship property is nullable.
    return KusRelationships(
        org = org,
        customer = customer,
        sentBy = sentBy,
        attachments = attachments,
        session = session,
        template = template,
        dialog = dialog,
        node = node,
        source = source,
        target = target,
        kb = kb,
        conversation = conversation,
        mergedTo = mergedTo,
        brand = brand
    )
  }

  /**
   * A null KusRelationships is rejected rather than written as JSON null. Callers holding a
   * possibly null value must wrap this adapter with nullSafe().
   */
  override fun toJson(writer: JsonWriter, value: KusRelationships?) {
    if (value == null) {
      throw NullPointerException("value was null! Wrap in .nullSafe() to write nullable values.")
    }
    // Keys go out in the same order as the options table, each through the same delegate used for
    // reading, so the matching fromJson branch picks each one back up.
    writer.beginObject()
    writer.name("org")
    nullableKusObjectRelationshipAdapter.toJson(writer, value.org)
    writer.name("customer")
    nullableKusObjectRelationshipAdapter.toJson(writer, value.customer)
    writer.name("sentBy")
    nullableKusObjectRelationshipAdapter.toJson(writer, value.sentBy)
    writer.name("attachments")
    nullableKusListRelationshipAdapter.toJson(writer, value.attachments)
    writer.name("session")
    nullableKusObjectRelationshipAdapter.toJson(writer, value.session)
    writer.name("template")
    nullableKusObjectRelationshipAdapter.toJson(writer, value.template)
    writer.name("dialog")
    nullableKusObjectRelationshipAdapter.toJson(writer, value.dialog)
    writer.name("node")
    nullableKusObjectRelationshipAdapter.toJson(writer, value.node)
    writer.name("source")
    nullableKusObjectRelationshipAdapter.toJson(writer, value.source)
    writer.name("target")
    nullableKusObjectRelationshipAdapter.toJson(writer, value.target)
    writer.name("kb")
    nullableKusObjectRelationshipAdapter.toJson(writer, value.kb)
    writer.name("conversation")
    nullableKusObjectRelationshipAdapter.toJson(writer, value.conversation)
    writer.name("mergedTo")
    nullableKusObjectRelationshipAdapter.toJson(writer, value.mergedTo)
    writer.name("brand")
    nullableKusObjectRelationshipAdapter.toJson(writer, value.brand)
    writer.endObject()
  }
}
