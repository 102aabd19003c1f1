/*
 * Reads and writes chat message templates by their subtype. KusMessageTemplateJsonAdapter looks
 * ahead for the "templateType" key, maps its value to a KusMessageTemplateType and hands the whole
 * object to the Moshi adapter of the matching subclass. Each subclass passes its own type value to
 * the sealed base, so the string written back comes from the instance itself. The base's
 * getMessageBody and getMessageActions give every subtype the same two accessors.
 */
package com.dranebex.core.models.chat

import com.dranebex.core.models.kb.KusKbArticle
import com.squareup.moshi.JsonAdapter
import com.squareup.moshi.JsonClass
import com.squareup.moshi.JsonDataException
import com.squareup.moshi.JsonReader
import com.squareup.moshi.JsonWriter
import com.squareup.moshi.Moshi

/**
 * A message template. In JSON its kind is the "templateType" key, one of the
 * [KusMessageTemplateType] values.
 */
@JsonClass(generateAdapter = true)
sealed class KusMessageTemplate(val templateType: String) {
    var id: String? = null

    /**
     * Typed as Any? because quick-reply and deflection templates return lists of KusMessageAction,
     * list templates return KusKObjectAction and text templates return null, so callers must check
     * what they get.
     */
    abstract fun getMessageActions(): Any?

    abstract fun getMessageBody(): String?
}

/**
 * The value strings are what appears under "templateType". The when in templateClass is an
 * exhaustive expression, so an entry added here without a matching branch there fails to compile.
 */
enum class KusMessageTemplateType(val value: String) {
    TEXT("text"),
    QUICK_REPLY("quick_reply"),
    DEFLECTION("deflection"),
    MLL("mll"),
    LIST("list")
}

@JsonClass(generateAdapter = true)
data class KusTextMessageTemplate(
    val body: String
) : KusMessageTemplate(KusMessageTemplateType.TEXT.value) {
    override fun getMessageActions(): Any? = null

    override fun getMessageBody(): String = body
}

@JsonClass(generateAdapter = true)
data class KusQuickReplyMessageTemplate(
    val body: String,
    val actions: List<KusMessageAction>
) : KusMessageTemplate(KusMessageTemplateType.QUICK_REPLY.value) {
    override fun getMessageActions(): Any? = actions

    override fun getMessageBody(): String = body
}

/**
 * Knowledge-base deflection: [articles] come from the resources included with the message.
 */
@JsonClass(generateAdapter = true)
data class KusKbDeflectMessageTemplate(
    val body: String,
    val actions: List<KusMessageAction>,
    @Transient var articles: List<KusKbArticle>? = null,
    val followupText: String
) : KusMessageTemplate(KusMessageTemplateType.DEFLECTION.value) {
    override fun getMessageActions(): Any? = actions

    override fun getMessageBody(): String = body
}

@JsonClass(generateAdapter = true)
data class KusListMessageTemplate(
    val body: String,
    val actions: List<KusKObjectAction>
) : KusMessageTemplate(KusMessageTemplateType.LIST.value) {
    override fun getMessageActions(): Any? = actions

    override fun getMessageBody(): String = body
}

@JsonClass(generateAdapter = true)
data class KusMessageTemplateMeta(val template: KusMessageTemplate)

/**
 * Reads a template as the subtype its "templateType" names, and writes that key before the
 * subtype's own keys.
 */
class KusMessageTemplateJsonAdapter(private val moshi: Moshi) : JsonAdapter<KusMessageTemplate>() {
    private val options: JsonReader.Options = JsonReader.Options.of(TEMPLATE_TYPE)

    override fun fromJson(reader: JsonReader): KusMessageTemplate? {
        var templateType: String? = null
        // peekJson reads ahead on a copy of the stream, so the original reader still sits at the
        // start of the object for the subtype adapter below. The loop stops at the first
        // "templateType" and skips every other key together with its value.
        reader.peekJson().use { peeked ->
            peeked.beginObject()
            while (templateType == null && peeked.hasNext()) {
                if (peeked.selectName(options) == 0) {
                    templateType = peeked.nextString()
                } else {
                    peeked.skipName()
                    peeked.skipValue()
                }
            }
        }
        // A missing key leaves templateType null, and an unknown value matches no entry. Both end
        // in a JsonDataException that lists the allowed values and shows what was found, for
        // example 'null' when the key is absent.
        val type = KusMessageTemplateType.values().firstOrNull { it.value == templateType }
            ?: throw JsonDataException(
                "Expected one of ${KusMessageTemplateType.values().map { it.value }} for key " +
                    "'$TEMPLATE_TYPE' but found '$templateType' at path ${reader.path}"
            )
        return moshi.adapter(templateClass(type)).fromJson(reader)
    }

    override fun toJson(writer: JsonWriter, value: KusMessageTemplate?) {
        if (value == null) {
            throw NullPointerException("value was null! Wrap in .nullSafe() to write nullable values.")
        }
        val type = KusMessageTemplateType.values().first { it.value == value.templateType }
        // The cast holds because the adapter is chosen from the value's own templateType, so it
        // always fits the runtime class of value.
        @Suppress("UNCHECKED_CAST")
        val adapter = moshi.adapter(templateClass(type)) as JsonAdapter<KusMessageTemplate>
        val fields = adapter.toJsonValue(value) as Map<*, *>
        // linkedMapOf keeps insertion order, so "templateType" is written first. If the subtype's
        // fields also contain that key, putAll replaces its value but keeps it in first place.
        writer.jsonValue(linkedMapOf<Any?, Any?>(TEMPLATE_TYPE to value.templateType).apply { putAll(fields) })
    }

    private fun templateClass(type: KusMessageTemplateType): Class<out KusMessageTemplate> =
        when (type) {
            KusMessageTemplateType.TEXT -> KusTextMessageTemplate::class.java
            KusMessageTemplateType.QUICK_REPLY -> KusQuickReplyMessageTemplate::class.java
            KusMessageTemplateType.DEFLECTION -> KusKbDeflectMessageTemplate::class.java
            KusMessageTemplateType.MLL -> KusMLLMessageTemplate::class.java
            KusMessageTemplateType.LIST -> KusListMessageTemplate::class.java
        }

    private companion object {
        const val TEMPLATE_TYPE = "templateType"
    }
}
