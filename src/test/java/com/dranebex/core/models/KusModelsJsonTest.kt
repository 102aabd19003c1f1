/*
 * Defines the shared Moshi set-up and the helpers used by the model tests in this package, then
 * tests chat settings, chat availability, schedules, tracking tokens, identified customers and
 * PubNub event names. j turns single quotes into double quotes, read and write look up the adapter
 * for a reified class, and assertMissing expects a JsonDataException that quotes the missing key.
 * Most tests read a JSON:API document, check the derived fields, write the model with rawJson
 * cleared, and compare against JSON passed through j. The availability test builds KusSchedule
 * values directly and checks them against the current time.
 */
package com.dranebex.core.models

import com.dranebex.core.adapters.moshi.KusDateJsonAdapter
import com.dranebex.core.adapters.moshi.KusIdentityJsonAdapter
import com.dranebex.core.adapters.moshi.KusOptionalDateJsonAdapter
import com.dranebex.core.adapters.moshi.KusScheduleJsonAdapter
import com.dranebex.core.adapters.moshi.KusTrackingTokenJsonAdapter
import com.dranebex.core.adapters.moshi.KusUserJsonAdapter
import com.dranebex.core.adapters.moshi.chat.KusAssistantJsonAdapter
import com.dranebex.core.adapters.moshi.chat.KusChatMessageJsonAdapter
import com.dranebex.core.adapters.moshi.chat.KusChatSatisfactionFormJsonAdapter
import com.dranebex.core.adapters.moshi.chat.KusChatSatisfactionJsonAdapter
import com.dranebex.core.adapters.moshi.chat.KusConversationJsonAdapter
import com.dranebex.core.adapters.moshi.chat.KusConvoPreviewJsonAdapter
import com.dranebex.core.adapters.moshi.kb.KusKbArticleJsonAdapter
import com.dranebex.core.adapters.moshi.kb.KusKbCategoryJsonAdapter
import com.dranebex.core.models.pubnub.KusPubnubMessageEvent
import com.dranebex.core.utils.log.KusLog
import com.dranebex.core.models.pubnub.KusPubnubMessageEventType
import com.squareup.moshi.JsonDataException
import com.squareup.moshi.Moshi
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Assert.fail
import org.junit.Test

/** The Moshi set-up of the library: dates, previews and the JSON:API envelope adapters. */
internal val kusMoshi: Moshi = Moshi.Builder()
    .add(KusDateJsonAdapter())
    .add(KusOptionalDateJsonAdapter())
    .add(KusConvoPreviewJsonAdapter())
    .add(com.dranebex.core.adapters.moshi.KusChatSettingJsonAdapter())
    .add(KusScheduleJsonAdapter())
    .add(KusTrackingTokenJsonAdapter())
    .add(KusIdentityJsonAdapter())
    .add(KusUserJsonAdapter())
    .add(KusAssistantJsonAdapter())
    .add(KusChatMessageJsonAdapter())
    .add(KusChatSatisfactionFormJsonAdapter())
    .add(KusChatSatisfactionJsonAdapter())
    .add(KusConversationJsonAdapter())
    .add(KusKbArticleJsonAdapter())
    .add(KusKbCategoryJsonAdapter())
    .build()

/** The plain JVM has no android.util.Log: the error logs of the envelope adapters are turned off. */
internal fun quietLog() {
    KusLog.logLevel = Int.MAX_VALUE
}

/** JSON written with single quotes, for readability. */
internal fun j(json: String) = json.replace('\'', '"')

/**
 * T::class.java drops type arguments, so read only suits non-generic models. fromJson can return
 * null, which callers either assert or force with !!.
 */
internal inline fun <reified T> read(json: String): T? = kusMoshi.adapter(T::class.java).fromJson(j(json))

/**
 * The output uses double quotes, so expected fragments go through j before being compared.
 */
internal inline fun <reified T> write(value: T): String = kusMoshi.adapter(T::class.java).toJson(value)

/**
 * fail throws an AssertionError rather than a JsonDataException, so it escapes the catch and fails
 * the test. Other exception types also propagate. The key must appear in the message wrapped in
 * single quotes.
 */
internal fun assertMissing(name: String, block: () -> Unit) {
    try {
        block()
        fail("expected a JsonDataException naming '$name'")
    } catch (e: JsonDataException) {
        assertTrue(e.message, e.message!!.contains("'$name'"))
    }
}

class KusModelsJsonTest {
    init {
        quietLog()
    }

    /**
     * The required sharedPubNubKeySet is deliberately left out: tests append sharedKeys or omit it
     * to trigger the missing-key error.
     */
    private val settingsAttributes = """'widgetType':'chat','teamName':'Support','teamIconUrl':'https://x/i.png',
        'greeting':'Hi','activeForm':'f1','activeAssistant':'as1','enabled':true,'offhoursDisplay':'offline',
        'offhoursMessage':'Closed','volumeControl':{'mode':'limited','limit':3},'waitMessage':'Wait',
        'closableChat':true,'singleSessionChat':false,'noHistory':false,'showBrandingIdentifier':true,
        'showTypingIndicatorCustomerWeb':true,'showTypingIndicatorWeb':false,
        'orgPubNubKeysets':[{'publishKey':'pub-o','subscribeKey':'sub-o'}]"""
    private val sharedKeys = "'sharedPubNubKeySet':{'publishKey':'pub-s','subscribeKey':'sub-s'}"
    private val settingsRelationships =
        "'relationships':{'kb':{'data':{'type':'kb','id':'kb1'}},'brand':{'data':{'type':'brand','id':'b1'}}}"

    /**
     * Wraps the attributes in a data envelope with id cs1 and fixed kb and brand relationships,
     * which supply kbId and brandId.
     */
    private fun settingsDocument(attributes: String) =
        "{'data':{'type':'chat_settings','id':'cs1','attributes':{$attributes},$settingsRelationships}}"

    @Test
    fun chatSettingsWithPubNubKeySetsReadAndWrite() {
        val setting = read<KusChatSetting>(settingsDocument("$settingsAttributes,$sharedKeys"))!!
        assertEquals("cs1", setting.id)
        assertEquals("kb1", setting.kbId)
        assertEquals("b1", setting.brandId)
        assertEquals(KusChatSetting.PubNubKeySet("pub-s", "sub-s"), setting.sharedPubNubKeySet)
        assertEquals(listOf(KusChatSetting.PubNubKeySet("pub-o", "sub-o")), setting.orgPubNubKeysets)
        assertTrue(setting.isPushNotificationEnabled)
        assertEquals("as1", setting.assistantId())
        // availability reads as KUS_OFFLINE together with offhoursDisplay set to offline.
        assertEquals(KusChatAvailability.KUS_OFFLINE, setting.availability)
        assertEquals("Wait", setting.defaultWaitMessage)
        // volumeControl keeps the raw map. Moshi reads untyped JSON numbers as Double, so limit 3
        // becomes 3.0.
        assertEquals(mapOf("mode" to "limited", "limit" to 3.0), setting.volumeControl!!.rawJson)
        assertTrue(setting.rawJson is Map<*, *>)

        // rawJson is cleared before writing so the output holds only the model's own fields.
        val json = write(setting.copy(rawJson = null))
        assertTrue(json, json.contains(j("'offhoursDisplay':'offline'")))
        assertTrue(json, json.contains(j("'activeForm':'f1','activeAssistant':'as1'")))
        assertTrue(json, json.contains(j(sharedKeys)))
        // The written object, stripped of its outer braces, becomes the attributes of a new
        // envelope. This only round-trips if the written key names match the keys that are read.
        val again = read<KusChatSetting>(settingsDocument(json.removePrefix("{").removeSuffix("}")))!!
        assertEquals(setting.copy(rawJson = null), again.copy(rawJson = null))

        // A data resource of another type gives null instead of throwing.
        assertNull(read<KusChatSetting>("{'data':{'type':'user','id':'u1','attributes':{}}}"))
    }

    @Test
    fun chatAvailabilityFollowsEnabledScheduleAndHolidays() {
        val setting = read<KusChatSetting>(settingsDocument("$settingsAttributes,$sharedKeys"))!!
        val now = System.currentTimeMillis()
        // Every weekday 0 to 6 gets one range from 0 to 24 * 60 = 1440, so the schedule is open at
        // any moment. The holiday spans now ± 60,000 ms, so it covers the instant of each check.
        val allWeek = (0..6).associateWith { listOf(listOf(0, 24 * 60)) }
        val open = KusSchedule(null, null, "s", allWeek, "Asia/Tokyo", true, null)
        val holiday = KusSchedule.KusHoliday("h", now - 60_000, now + 60_000, true)

        // A disabled setting gives KUS_DISABLED even when the schedule is open.
        assertEquals(KusChatAvailability.KUS_DISABLED, setting.copy(enabled = false).isChatAvailable(open))
        // Without any schedule, chat counts as online.
        assertEquals(KusChatAvailability.KUS_ONLINE, setting.isChatAvailable(null))
        assertEquals(KusChatAvailability.KUS_ONLINE, setting.isChatAvailable(open))
        // With no hours on any day, chat counts as offline.
        assertEquals(KusChatAvailability.KUS_OFFLINE, setting.isChatAvailable(open.copy(hours = emptyMap())))
        // An enabled holiday covering now makes chat offline even though every day is open.
        assertEquals(KusChatAvailability.KUS_OFFLINE, setting.isChatAvailable(open.copy(holidays = listOf(holiday))))
        // A disabled holiday is ignored.
        assertEquals(
            KusChatAvailability.KUS_ONLINE,
            setting.isChatAvailable(open.copy(holidays = listOf(holiday.copy(enabled = false))))
        )
        // A setting whose availability is KUS_DISABLED stays disabled outside hours instead of
        // becoming offline.
        assertEquals(
            KusChatAvailability.KUS_DISABLED,
            setting.copy(availability = KusChatAvailability.KUS_DISABLED).isChatAvailable(open.copy(hours = emptyMap()))
        )
    }

    @Test
    fun scheduleWithHolidaysReadAndWrite() {
        // The JSON keys of hours are strings, but the model is indexed by Int (hours[2]). The
        // included holiday h1 attaches to the schedule, and the user resource is ignored.
        val schedule = read<KusSchedule>(
            """{'data':{'type':'schedule','id':'sch1','attributes':{'name':'Default','timezone':'Europe/Paris',
            'default':true,'hours':{'1':[[540,1020]],'2':[[540,720],[780,1020]]}}},
            'included':[{'type':'holiday','id':'h1','attributes':{'name':'New Year','enabled':true,
            'startDate':'2024-01-01T00:00:00.000Z','endDate':'2024-01-02T00:00:00.000Z'}},
            {'type':'user','id':'u1','attributes':{}}]}"""
        )!!
        assertEquals("sch1", schedule.id)
        assertTrue(schedule.enabled)
        assertEquals(listOf(listOf(540, 720), listOf(780, 1020)), schedule.hours[2])
        // Holiday dates are read as epoch milliseconds, and they differ by exactly one day,
        // 86,400,000 ms.
        assertEquals(listOf(KusSchedule.KusHoliday("New Year", 1704067200000, 1704153600000, true)), schedule.holidays)

        val json = write(schedule.copy(rawJson = null))
        assertTrue(json, json.contains(j("'default':true")))
        assertTrue(json, json.contains(j("'hours':{'1':[[540,1020]],'2':[[540,720],[780,1020]]}")))
        // Written dates drop the millisecond fraction that the input carried.
        assertTrue(json, json.contains(j("{'name':'New Year','startDate':'2024-01-01T00:00:00Z','endDate':'2024-01-02T00:00:00Z'")))
    }

    @Test
    fun trackingTokenAndIdentifiedCustomerReadAndWrite() {
        val token = read<KusTrackingToken>(
            """{'data':{'type':'tracking_token','id':'tt1','attributes':{'trackingId':'trk1','token':'tok'},
            'relationships':{'customer':{'data':{'type':'customer','id':'cust1'}}}}}"""
        )!!
        // rawJson is taken from the parsed token and customerId comes from relationships. The last
        // two booleans are false because the input has no such keys.
        assertEquals(KusTrackingToken("tt1", token.rawJson, "cust1", "trk1", "tok", false, false), token)
        assertTrue(write(token), write(token).contains(j("'token':'tok','verified':false,'isSharedPref':false")))

        val customer = read<KusIdentifiedCustomer>(
            """{'data':{'type':'tracking_identity','id':'id1','attributes':{'email':'a@b.c','externalId':'ext1',
            'verified':true,'verifiedAt':'2024-01-01T00:00:00.000Z','createdAt':'2024-01-01T00:00:00.000Z',
            'updatedAt':'2024-01-02T00:00:00.000Z'},'relationships':{'customer':{'data':{'type':'customer','id':'cust2'}}}}}"""
        )!!
        assertEquals("id1", customer.id)
        assertEquals("cust2", customer.customerId)
        assertEquals("a@b.c", customer.email)
        assertTrue(customer.verified)
        assertEquals(1704067200000, customer.verifiedAt)
        assertEquals(1704153600000, customer.updatedAt)
        // The written customer reads back equal through a KusIdentifiedCustomerJsonAdapter built
        // directly on kusMoshi.
        assertEquals(customer, KusIdentifiedCustomerJsonAdapter(kusMoshi).fromJson(write(customer)))
        // A user resource gives null even though it carries a token attribute.
        assertNull(read<KusTrackingToken>("{'data':{'type':'user','id':'u1','attributes':{'token':'t'}}}"))
    }

    @Test
    fun pubnubMessageEventReadAndWrite() {
        // The name string maps to a KusPubnubMessageEventType value, and a null eventType stays
        // null.
        val event = read<KusPubnubMessageEvent>("{'name':'dranebex.app.chat.message.send','eventType':null}")!!
        assertEquals(KusPubnubMessageEvent(KusPubnubMessageEventType.AGENT_MESSAGE_RECEIVED, null), event)
        // Writing emits the wire names of both enum values.
        assertEquals(
            j("{'name':'dranebex.app.chat.session_merge.create','eventType':'dranebex.app.chat.csat.send'}"),
            write(KusPubnubMessageEvent(KusPubnubMessageEventType.CONVERSATION_MERGED, KusPubnubMessageEventType.CSAT))
        )
    }

    @Test
    fun requiredFieldMissingIsNamed() {
        assertMissing("sharedPubNubKeySet") { read<KusChatSetting>(settingsDocument(settingsAttributes)) }
        assertMissing("token") { read<KusTrackingToken>("{'data':{'type':'tracking_token','id':'t','attributes':{}}}") }
        assertMissing("name") { read<KusPubnubMessageEvent>("{'eventType':'dranebex.app.chat.csat.send'}") }
        // The base model cannot be read when data has no type.
        assertMissing("type") { read<KusObjectBaseModel>("{'data':{'id':'x','attributes':{}}}") }
    }
}
