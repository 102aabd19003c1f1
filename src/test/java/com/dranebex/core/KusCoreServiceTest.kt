/*
 * Runs the core library against a fresh ChatService for each test and checks the library's results
 * against what the service recorded. The tests cover start-up and key checks, customers and
 * conversations, chat history, satisfaction, availability, log-in, token renewal and the knowledge
 * base. Each test starts only the core, and the tear-down clears the base URL property and closes
 * the service.
 */
package com.dranebex.core

import com.dranebex.app
import com.dranebex.core.exception.KusConversationClosedException
import com.dranebex.core.models.KusChatAvailability
import com.dranebex.core.models.KusResult
import com.dranebex.core.models.chat.KusChatMessage
import com.dranebex.core.models.chat.KusCustomerDescribeAttributes
import com.dranebex.core.models.chat.KusEmail
import com.dranebex.core.models.chat.KusSatisfaction
import com.dranebex.core.models.chat.KusSatisfactionAnswer
import com.dranebex.core.models.chat.KusSatisfactionNetworkPostBody
import com.dranebex.core.models.chat.KusUploadAttachment
import com.dranebex.core.providers.KusChatProvider
import com.dranebex.data
import com.dranebex.startLibrary
import com.dranebex.stopStandIn
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import stubs.chatservice.ChatService
import stubs.chatservice.Holiday
import java.util.Base64
import java.util.Locale

@RunWith(RobolectricTestRunner::class)
class KusCoreServiceTest {
    private val service = ChatService()
    private val provider: KusChatProvider get() = DranebexCore.instance.kusChatProvider()
    /**
     * The tracking token currently stored, or null when there is none; it is read again on every
     * access.
     */
    private val token get() = KusServiceLocator.provideTrackingTokenRepository(app).getToken()?.token

    @After
    fun tearDown() = stopStandIn(service)

    private fun init(apiKey: String = service.apiKey()) = startLibrary(service, apiKey, core = true)

    @Test
    fun initWithValidKeyFetchesTokenAndSettings() {
        assertEquals(KusResult.Success(true), init())
        assertEquals(service.orgId, DranebexCore.orgId)
        // single() also checks that start-up created exactly one customer, and the stored token
        // must belong to it.
        assertEquals(service.customers.keys.single(), service.customerOf(token!!)!!.id)
        assertTrue(service.requests.any { it.endsWith("c/v1/chat/settings") })
        assertEquals("Support", runBlocking { provider.getChatSettings() }.data().teamName)
    }

    @Test
    fun rejectedKeysAreReportedWithoutCallingTheService() {
        // Builds a three-part key whose middle part is the URL-safe Base64, without padding, of
        // the given JSON payload.
        fun key(payload: String) = "e30." + Base64.getUrlEncoder().withoutPadding().encodeToString(payload.toByteArray()) + ".sig"
        // Each of these must be rejected: a blank key, the placeholder text, a payload lacking
        // orgName, one that also carries org.admin, a key with only the org.user role, and one
        // whose middle part is not Base64.
        listOf(
            " ",
            "YOUR_DRANEBEX_API_KEY",
            key("""{"org":"o1","roles":["org.tracking"]}"""),
            key("""{"org":"o1","orgName":"sytavia","roles":["org.tracking","org.admin"]}"""),
            service.apiKey(roles = listOf("org.user")),
            "a.%%%.c",
        ).forEach { apiKey ->
            assertTrue(apiKey, init(apiKey) is KusResult.Error)
        }
        // No request reached the service, so every rejection happened before any network call.
        assertTrue(service.requests.isEmpty())
    }

    @Test
    fun describeCustomerAndConversationThenEndIt() = runBlocking {
        init()
        provider.describeCustomer(KusCustomerDescribeAttributes(emails = listOf(KusEmail("ann@example.com")))).data()
        assertEquals(listOf("ann@example.com"), service.customerOf(token!!)!!.emails)

        val bytes = "receipt".toByteArray()
        // The last argument is the local file link, which the returned message is expected to
        // carry back.
        val upload = KusUploadAttachment("receipt.txt", "text/plain", bytes.size, bytes, "file:///receipt.txt")
        val (conversation, messages) = provider.createConversation(listOf("Hello", "My order is late"), listOf(upload)).data()
        val stored = service.messages(conversation.id)
        assertEquals(listOf("Hello", "My order is late"), stored.map { it.body })
        // Messages come back in the order they were sent, with the ids the service stored.
        assertEquals(messages.map { it.id }, stored.map { it.id })
        val attachment = service.attachments.getValue(stored.first().attachmentIds.single())
        assertArrayEquals(bytes, attachment.bytes)
        assertEquals("file:///receipt.txt", messages.first().attachments!!.single().link)

        provider.describeConversation(conversation.id, mapOf("orderId" to "42")).data()
        assertEquals("42", service.conversation(conversation.id).custom["orderId"])

        assertTrue(provider.endConversation(conversation.id).data().isConversationClosed())
        // Once the conversation has ended, sending fails with KusConversationClosedException.
        val afterEnd = provider.sendMessageWithAttachments("still there?", null, null, conversation.id)
        assertTrue((afterEnd as KusResult.Error).exception is KusConversationClosedException)
    }

    @Test
    fun listsConversationsAcrossPages() = runBlocking {
        init()
        val created = (1..3).map { provider.createConversation(listOf("Question $it"), null).data().first.id }
        // Pages are zero-based with two per page, so three conversations give two on page 0 and
        // one on page 1. Only membership is checked, not order.
        val first = provider.fetchConversations(0, 2).data().map { it.id }
        val second = provider.fetchConversations(1, 2).data().map { it.id }
        assertEquals(2, first.size)
        assertEquals(created.toSet(), (first + second).toSet())
        assertEquals(created.last(), provider.fetchConversation(created.last()).data().id)
    }

    @Test
    fun chatHistoryListsMessagesInOrderWithAgentAndSatisfaction() = runBlocking {
        init()
        val conversationId = provider.createConversation(listOf("Hi"), null).data().first.id
        // Agent replies and customer messages alternate so that the order check below means
        // something; the satisfaction form is offered last.
        service.agentReply(conversationId, "Hello, how can I help?")
        provider.sendMessageWithAttachments("Where is my parcel?", null, null, conversationId).data()
        service.agentReply(conversationId, "It ships today.")
        val offered = service.sendSatisfactionForm(conversationId)

        val history = provider.fetchChatMessages(conversationId, 0, 50).data()
        val messages = history.filterIsInstance<KusChatMessage>()
        assertEquals(listOf("Hi", "Hello, how can I help?", "Where is my parcel?", "It ships today."), messages.map { it.body })
        // Customer messages have no sender user; agent replies carry the agent's display name.
        assertEquals(listOf(null, "Alex", null, "Alex"), messages.map { it.sentByUser?.displayName })
        // The offered form appears in the history after the messages, as the last entry.
        assertEquals(offered.id, (history.last() as KusSatisfaction).id)
    }

    @Test
    fun submitsSatisfactionResponse() = runBlocking {
        init()
        val conversationId = provider.createConversation(listOf("Hi"), null).data().first.id
        val offered = service.sendSatisfactionForm(conversationId)
        val question = service.satisfactionForm.questions.first()
        // One text answer to the form's first question, plus a rating of 5.
        val body = KusSatisfactionNetworkPostBody(listOf(KusSatisfactionAnswer(question.id, "Quick")), 5)
        val satisfaction = provider.submitSatisfactionForm(offered.id, body, conversationId).data()
        assertEquals(offered.id, satisfaction.id)
        assertEquals(5, service.satisfactionResponses.getValue(offered.id).rating)
        assertEquals("Quick", service.satisfactionResponses.getValue(offered.id).answers.single()["answer"])
    }

    @Test
    fun availabilityFollowsBusinessHoursAndHolidays() = runBlocking {
        init()
        assertEquals(KusChatAvailability.KUS_ONLINE, provider.isChatAvailable().data())

        val schedule = service.schedule()
        val now = System.currentTimeMillis()
        // A holiday from one hour before now to one hour after (3,600,000 ms each way) covers the
        // current moment.
        schedule.holidays += Holiday("Today", now - 3_600_000, now + 3_600_000)
        // The schedule is fetched again through overrideBusinessSchedule after each change, before
        // availability is checked.
        provider.overrideBusinessSchedule("default").data()
        assertEquals(KusChatAvailability.KUS_OFFLINE, provider.isChatAvailable().data())

        schedule.holidays.clear()
        (0..6).forEach { schedule.hours[it] = emptyList() }
        provider.overrideBusinessSchedule("default").data()
        assertEquals(KusChatAvailability.KUS_OFFLINE, provider.isChatAvailable().data())
    }

    @Test
    fun logInTiesTheTokenToTheCustomerAndLogOutForgetsIt() = runBlocking {
        init()
        // The token of the anonymous customer created at start-up.
        val anonymous = token!!
        val conversationId = provider.createConversation(listOf("Before log-in"), null).data().first.id

        val customer = provider.logIn(service.customerJwt("ext-7", "ann@example.com")).data()
        // The customer returned for the JWT carries its external id "ext-7", and the stored token
        // now points at that customer.
        assertEquals("ext-7", service.customers.getValue(customer.customerId!!).externalId)
        assertEquals(customer.customerId, service.customerOf(token!!)!!.id)
        // A string that is not a JWT must fail.
        assertTrue(provider.logIn("not-a-jwt") is KusResult.Error)

        provider.logOut()
        // Log-out removes the token at once; the next call below obtains a new one.
        assertNull(token)
        assertEquals(emptyList<String>(), provider.fetchConversations(0, 10).data().map { it.id })
        assertNotEquals(anonymous, token)
        // The new token belongs to a different customer, while the conversation made before log-in
        // still exists on the service.
        assertNotEquals(customer.customerId, service.customerOf(token!!)!!.id)
        assertTrue(service.conversations.containsKey(conversationId))
    }

    @Test
    fun unauthorizedCallClearsTokenAndNextCallFetchesANewOne() = runBlocking {
        init()
        val old = token!!
        service.expireToken(old)
        // The call made with the expired token fails and clears the stored token.
        assertTrue(provider.fetchConversations(0, 10) is KusResult.Error)
        assertNull(token)
        // With no token stored, the next call obtains a fresh one and succeeds.
        provider.fetchConversations(0, 10).data()
        assertNotEquals(old, token)
    }

    @Test
    fun knowledgeBaseCategoriesAndArticle() = runBlocking {
        init()
        val category = service.addCategory("Orders")
        val article = service.addArticle("Track a parcel", "<p>Use the tracking link.</p>", category.id)
        service.addArticle("Return an item", "<p>Use the return form.</p>", category.id)
        // A page size of 1 makes the category's two articles span two pages.
        service.kbPageSize = 1
        val kb = KusServiceLocator.getKbProvider(app)

        val root = kb.fetchRootCategory(Locale.US).data()
        assertEquals(listOf(category.id), root.subcategories!!.map { it.id })
        val orders = kb.fetchCategoryById(category.id, Locale.US).data()
        assertEquals(listOf("Track a parcel"), orders.articles!!.map { it.title })
        // Fetching the same category again adds the next page, so the second result holds both
        // articles in order.
        val nextPage = kb.fetchCategoryById(category.id, Locale.US).data()
        assertEquals(listOf("Track a parcel", "Return an item"), nextPage.articles!!.map { it.title })
        val fetched = kb.getArticleById(article.id, Locale.US, null).data()
        // The article body comes back as the stored HTML, unchanged.
        assertEquals("<p>Use the tracking link.</p>", fetched.htmlBody)
    }
}
