/*
 * Converts KusChatSetting to and from a JSON object with Moshi. fromJson walks the object's keys
 * and matches each one against a fixed name table. It decodes each value through a per-type
 * delegate adapter and holds the result in a local variable. Once the object closes, it checks the
 * required values and builds the instance through a constructor found by reflection, which also
 * takes a bit mask for default parameters. toJson writes every property back under the same JSON
 * names and in table order, using the same delegates. The delegates and the cached constructor are
 * built once per adapter instance and shared by all calls.
 */
package com.dranebex.core.models

import com.squareup.moshi.JsonAdapter
import com.squareup.moshi.JsonReader
import com.squareup.moshi.JsonWriter
import com.squareup.moshi.Moshi
import com.squareup.moshi.Types
import com.squareup.moshi.internal.Util
import java.lang.reflect.Constructor
import kotlin.jvm.internal.DefaultConstructorMarker

public class KusChatSettingJsonAdapter(moshi: Moshi) : JsonAdapter<KusChatSetting>() {
    /**
     * The position of each name is the index that selectName returns in fromJson, so the when
     * branches 0 to 23 depend on this order; inserting or reordering a name shifts every later
     * branch. Some JSON names differ from the property they feed; for example, index 10,
     * offhoursDisplay, is decoded as the availability value.
     */
    private val options: JsonReader.Options = JsonReader.Options.of(
        "id",
        "widgetType",
        "teamName",
        "teamIconUrl",
        "greeting",
        "activeForm",
        "activeAssistant",
        "enabled",
        "kbId",
        "brandId",
        "offhoursDisplay",
        "offhoursImageUrl",
        "offhoursMessage",
        "volumeControl",
        "waitMessage",
        "closableChat",
        "singleSessionChat",
        "noHistory",
        "showBrandingIdentifier",
        "showTypingIndicatorCustomerWeb",
        "showTypingIndicatorWeb",
        "sharedPubNubKeySet",
        "orgPubNubKeysets",
        "rawJson"
    )

    /**
     * One nullable String delegate serves every optional string field; the "id" label passed here
     * only names the field in Moshi's error messages and does not limit where the delegate is
     * used.
     */
    private val nullableStringAdapter: JsonAdapter<String?> = moshi.adapter(
        String::class.java,
        emptySet(),
        "id"
    )

    /**
     * Non-null delegate for the widget type; a JSON null read through it still comes back as null,
     * which fromJson rejects.
     */
    private val kusWidgetTypeAdapter: JsonAdapter<KusWidgetType> =
        moshi.adapter(KusWidgetType::class.java, emptySet(), "widgetType")

    /**
     * Non-null String delegate used only for teamName; a JSON null from it still surfaces as null,
     * and fromJson then throws unexpectedNull.
     */
    private val stringAdapter: JsonAdapter<String> = moshi.adapter(String::class.java,
        emptySet(), "teamName")

    /**
     * Looked up with the primitive boolean type and shared by all seven flag fields; each use site
     * checks for null itself.
     */
    private val booleanAdapter: JsonAdapter<Boolean> =
        moshi.adapter(Boolean::class.javaPrimitiveType, emptySet(), "enabled")

    /**
     * Its error label is "availability", while the JSON key it reads is offhoursDisplay.
     */
    private val kusChatAvailabilityAdapter: JsonAdapter<KusChatAvailability> =
        moshi.adapter(KusChatAvailability::class.java, emptySet(), "availability")

    private val nullableKusVolumeControlSettingAdapter: JsonAdapter<KusVolumeControlSetting?> =
        moshi.adapter(KusVolumeControlSetting::class.java, emptySet(), "volumeControl")

    private val pubNubKeySetAdapter: JsonAdapter<KusChatSetting.PubNubKeySet> =
        moshi.adapter(KusChatSetting.PubNubKeySet::class.java, emptySet(), "sharedPubNubKeySet")

    /**
     * Types.newParameterizedType builds the List<PubNubKeySet> type, so Moshi supplies a list
     * adapter whose elements go through the PubNubKeySet adapter.
     */
    private val nullableListOfPubNubKeySetAdapter:
        JsonAdapter<List<KusChatSetting.PubNubKeySet>?> =
        moshi.adapter(Types.newParameterizedType(List::class.java,
        KusChatSetting.PubNubKeySet::class.java), emptySet(), "orgPubNubKeysets")

    /**
     * Decoding through Any keeps rawJson as Moshi's generic tree of maps, lists, strings, numbers,
     * booleans and nulls instead of a typed model.
     */
    private val nullableAnyAdapter: JsonAdapter<Any?> =
        moshi.adapter(Any::class.java, emptySet(), "rawJson")

    /**
     * Holds the reflective constructor lookup once the first fromJson call has made it; volatile
     * so other threads see the stored reference. Concurrent first calls may each do the lookup,
     * and whichever result is stored last is the one reused.
     */
    @Volatile
    private var constructorRef: Constructor<KusChatSetting>? = null

    override fun toString(): String = "GeneratedJsonAdapter(KusChatSetting)"

    /**
     * Every field starts null, and each recognised key overwrites its local, so a repeated key
     * keeps its last value; construction happens only after endObject. An explicit null for a
     * required field fails at once with unexpectedNull, while an absent required field fails later
     * with missingProperty.
     */
    override fun fromJson(reader: JsonReader): KusChatSetting? {
        reader.beginObject()
        var id: String? = null
        var widgetType: KusWidgetType? = null
        var teamName: String? = null
        var teamIconUrl: String? = null
        var greeting: String? = null
        var activeForm: String? = null
        var activeAssistant: String? = null
        var enabled: Boolean? = null
        var kbId: String? = null
        var brandId: String? = null
        var availability: KusChatAvailability? = null
        var offhoursImageUrl: String? = null
        var offhoursMessage: String? = null
        var volumeControl: KusVolumeControlSetting? = null
        var waitMessage: String? = null
        var closableChat: Boolean? = null
        var singleSessionChat: Boolean? = null
        var noHistory: Boolean? = null
        var showBrandingIdentifier: Boolean? = null
        var showTypingIndicatorCustomerWeb: Boolean? = null
        var showTypingIndicatorWeb: Boolean? = null
        var sharedPubNubKeySet: KusChatSetting.PubNubKeySet? = null
        var orgPubNubKeysets: List<KusChatSetting.PubNubKeySet>? = null
        var rawJson: Any? = null
        // Set bits tell the synthetic constructor which parameters fall back to their defaults
        var mask0 = -1
        // selectName returns the index into options, or -1 for a key that is not in the table.
        while (reader.hasNext()) {
            when (reader.selectName(options)) {
                0 -> id = nullableStringAdapter.fromJson(reader)
                1 -> {
                    widgetType = kusWidgetTypeAdapter.fromJson(reader)
                    if (widgetType == null) {
                        // A JSON null for a non-null property is rejected here, and the error
                        // names both the Kotlin property and the JSON key.
                        throw Util.unexpectedNull("widgetType", "widgetType", reader)
                    }
                }
                2 -> {
                    teamName = stringAdapter.fromJson(reader)
                    if (teamName == null) {
                        throw Util.unexpectedNull("teamName", "teamName", reader)
                    }
                }
                3 -> {
                    teamIconUrl = nullableStringAdapter.fromJson(reader)
                }
                4 -> {
                    greeting = nullableStringAdapter.fromJson(reader)
                }
                5 -> {
                    activeForm = nullableStringAdapter.fromJson(reader)
                }
                6 -> {
                    activeAssistant = nullableStringAdapter.fromJson(reader)
                }
                7 -> {
                    enabled = booleanAdapter.fromJson(reader)
                    if (enabled == null) {
                        throw Util.unexpectedNull("enabled", "enabled", reader)
                    }
                }
                8 -> {
                    kbId = nullableStringAdapter.fromJson(reader)
                }
                9 -> {
                    brandId = nullableStringAdapter.fromJson(reader)
                }
                10 -> {
                    availability = kusChatAvailabilityAdapter.fromJson(reader)
                    if (availability == null) {
                        // The error names the property availability and the JSON key
                        // offhoursDisplay, because the two differ.
                        throw Util.unexpectedNull("availability", "offhoursDisplay", reader)
                    }
                    // 0xfffffbff is -1 with bit 10 (1 shl 10 = 0x400) cleared, so mask0 becomes -1
                    // - 1024 = -1025. Bit 10 matches availability's place as the eleventh
                    // constructor parameter, and clearing it makes the constructor use the parsed
                    // value. If the key never appears, the bit stays set and the null passed for
                    // availability is replaced by its default.
                    mask0 = mask0 and 0xfffffbff.toInt()
                }
                11 -> {
                    offhoursImageUrl = nullableStringAdapter.fromJson(reader)
                }
                12 -> {
                    offhoursMessage = nullableStringAdapter.fromJson(reader)
                }
                13 -> {
                    volumeControl = nullableKusVolumeControlSettingAdapter.fromJson(reader)
                }
                14 -> {
                    waitMessage = nullableStringAdapter.fromJson(reader)
                }
                15 -> {
                    closableChat = booleanAdapter.fromJson(reader)
                    if (closableChat == null) {
                        throw Util.unexpectedNull("closableChat", "closableChat", reader)
                    }
                }
                16 -> {
                    singleSessionChat = booleanAdapter.fromJson(reader)
                    if (singleSessionChat == null) {
                        throw Util.unexpectedNull("singleSessionChat", "singleSessionChat", reader)
                    }
                }
                17 -> {
                    noHistory = booleanAdapter.fromJson(reader)
                    if (noHistory == null) {
                        throw Util.unexpectedNull("noHistory", "noHistory", reader)
                    }
                }
                18 -> {
                    showBrandingIdentifier = booleanAdapter.fromJson(reader)
                    if (showBrandingIdentifier == null) {
                        throw Util.unexpectedNull("showBrandingIdentifier",
                            "showBrandingIdentifier", reader)
                    }
                }
                19 -> {
                    showTypingIndicatorCustomerWeb = booleanAdapter.fromJson(reader)
                    if (showTypingIndicatorCustomerWeb == null) {
                        throw Util.unexpectedNull("showTypingIndicatorCustomerWeb",
                            "showTypingIndicatorCustomerWeb", reader)
                    }
                }
                20 -> {
                    showTypingIndicatorWeb = booleanAdapter.fromJson(reader)
                    if (showTypingIndicatorWeb == null) {
                        throw Util.unexpectedNull("showTypingIndicatorWeb",
                            "showTypingIndicatorWeb", reader)
                    }
                }
                21 -> {
                    sharedPubNubKeySet = pubNubKeySetAdapter.fromJson(reader)
                    if (sharedPubNubKeySet == null) {
                        throw Util.unexpectedNull("sharedPubNubKeySet", "sharedPubNubKeySet",
                            reader)
                    }
                }
                22 -> {
                    // A null value or an absent key both leave orgPubNubKeysets as null.
                    orgPubNubKeysets = nullableListOfPubNubKeySetAdapter.fromJson(reader)
                }
                23 -> {
                    // rawJson accepts any JSON value, including null.
                    rawJson = nullableAnyAdapter.fromJson(reader)
                }
                -1 -> {
                    // Both the name and the value of an unknown key are consumed, so the reader
                    // stays aligned on the next key; no error is raised.
                    reader.skipName()
                    reader.skipValue()
                }
            }
        }

        // Closing the object here leaves the reader past the closing brace before construction, so
        // an enclosing reader can carry on with the next token.
        reader.endObject()
        // The parameter list must match the 24 properties in declaration order, followed by the
        // Int mask and the DefaultConstructorMarker of Kotlin's default-argument constructor. Any
        // mismatch makes getDeclaredConstructor throw NoSuchMethodException.
        val localConstructor: Constructor<KusChatSetting> =
            constructorRef ?: KusChatSetting::class.java.getDeclaredConstructor(String::class.java,
                KusWidgetType::class.java, String::class.java, String::class.java, String::class.java,
                String::class.java, String::class.java, Boolean::class.javaPrimitiveType,
                String::class.java, String::class.java, KusChatAvailability::class.java, String::class.java,
                String::class.java, KusVolumeControlSetting::class.java, String::class.java,
                Boolean::class.javaPrimitiveType, Boolean::class.javaPrimitiveType, Boolean::class.javaPrimitiveType,
                Boolean::class.javaPrimitiveType, Boolean::class.javaPrimitiveType,
                Boolean::class.javaPrimitiveType, KusChatSetting.PubNubKeySet::class.java,
                List::class.java, Any::class.java, Int::class.javaPrimitiveType,
                DefaultConstructorMarker::class.java).also { constructorRef = it }

        // Arguments follow the constructor order, and required values are checked left to right,
        // so when several are absent the first in this list is the one reported. availability is
        // passed even when null because mask0 decides whether it is used, and the final null fills
        // the DefaultConstructorMarker slot.
        return localConstructor.newInstance(
            id,
            widgetType ?: throw Util.missingProperty("widgetType", "widgetType", reader),
            teamName ?: throw Util.missingProperty("teamName", "teamName", reader),
            teamIconUrl,
            greeting,
            activeForm,
            activeAssistant,
            enabled ?: throw Util.missingProperty("enabled", "enabled", reader),
            kbId,
            brandId,
            availability,
            offhoursImageUrl,
            offhoursMessage,
            volumeControl,
            waitMessage,
            closableChat ?: throw Util.missingProperty("closableChat", "closableChat", reader),
            singleSessionChat ?: throw Util.missingProperty("singleSessionChat", "singleSessionChat", reader),
            noHistory ?: throw Util.missingProperty("noHistory", "noHistory", reader),
            showBrandingIdentifier ?: throw Util.missingProperty("showBrandingIdentifier", "showBrandingIdentifier", reader),
            showTypingIndicatorCustomerWeb ?: throw Util.missingProperty("showTypingIndicatorCustomerWeb", "showTypingIndicatorCustomerWeb", reader),
            showTypingIndicatorWeb ?: throw Util.missingProperty("showTypingIndicatorWeb", "showTypingIndicatorWeb", reader),
            sharedPubNubKeySet ?: throw Util.missingProperty("sharedPubNubKeySet", "sharedPubNubKeySet", reader),
            orgPubNubKeysets,
            rawJson,
            mask0,
            null
        )
    }

    /**
     * Writes all 24 keys in table order, so the output reads back through fromJson. Null optional
     * fields go through the nullable delegates, and whether they appear in the output depends on
     * the writer's serializeNulls setting.
     */
    override fun toJson(writer: JsonWriter, value: KusChatSetting?) {
        // A null KusChatSetting is refused outright; wrapping the adapter with nullSafe() is the
        // way to emit JSON null for it.
        if (value == null) {
            throw NullPointerException("value was null! Wrap in .nullSafe() to write nullable values.")
        }
        writer.beginObject()
        writer.name("id")
        nullableStringAdapter.toJson(writer, value.id)
        writer.name("widgetType")
        kusWidgetTypeAdapter.toJson(writer, value.widgetType)
        writer.name("teamName")
        stringAdapter.toJson(writer, value.teamName)
        writer.name("teamIconUrl")
        nullableStringAdapter.toJson(writer, value.teamIconUrl)
        writer.name("greeting")
        nullableStringAdapter.toJson(writer, value.greeting)
        writer.name("activeForm")
        // activeFormId is written under activeForm, the key that fromJson reads into the
        // activeForm constructor argument.
        nullableStringAdapter.toJson(writer, value.activeFormId)
        writer.name("activeAssistant")
        nullableStringAdapter.toJson(writer, value.activeAssistant)
        writer.name("enabled")
        booleanAdapter.toJson(writer, value.enabled)
        writer.name("kbId")
        nullableStringAdapter.toJson(writer, value.kbId)
        writer.name("brandId")
        nullableStringAdapter.toJson(writer, value.brandId)
        writer.name("offhoursDisplay")
        // availability goes out under offhoursDisplay, mirroring branch 10 of fromJson.
        kusChatAvailabilityAdapter.toJson(writer, value.availability)
        writer.name("offhoursImageUrl")
        nullableStringAdapter.toJson(writer, value.offHoursImageUrl)
        writer.name("offhoursMessage")
        nullableStringAdapter.toJson(writer, value.offHoursMessage)
        writer.name("volumeControl")
        nullableKusVolumeControlSettingAdapter.toJson(writer, value.volumeControl)
        writer.name("waitMessage")
        // defaultWaitMessage is written as waitMessage, the key that fromJson reads at index 14.
        nullableStringAdapter.toJson(writer, value.defaultWaitMessage)
        writer.name("closableChat")
        booleanAdapter.toJson(writer, value.closableChat)
        writer.name("singleSessionChat")
        booleanAdapter.toJson(writer, value.singleSessionChat)
        writer.name("noHistory")
        booleanAdapter.toJson(writer, value.noHistory)
        writer.name("showBrandingIdentifier")
        booleanAdapter.toJson(writer, value.showBrandingIdentifier)
        writer.name("showTypingIndicatorCustomerWeb")
        booleanAdapter.toJson(writer, value.showTypingIndicatorCustomerWeb)
        writer.name("showTypingIndicatorWeb")
        booleanAdapter.toJson(writer, value.showTypingIndicatorWeb)
        writer.name("sharedPubNubKeySet")
        pubNubKeySetAdapter.toJson(writer, value.sharedPubNubKeySet)
        writer.name("orgPubNubKeysets")
        // The list goes through the same parameterized delegate used for reading, so a null list
        // is handled by its nullable wrapper.
        nullableListOfPubNubKeySetAdapter.toJson(writer, value.orgPubNubKeysets)
        writer.name("rawJson")
        nullableAnyAdapter.toJson(writer, value.rawJson)
        writer.endObject()
    }
}
