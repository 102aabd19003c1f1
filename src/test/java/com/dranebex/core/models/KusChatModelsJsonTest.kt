/*
 * Checks that the chat and knowledge-base models survive being read from JSON:API documents
 * through the shared kusMoshi instance and written back out, using the package helpers read,
 * write, j and assertMissing. The documents are written with single quotes, and j converts them
 * before parsing. The builders channels, article and category splice repeated resources into the
 * strings. Each test reads a data envelope, sometimes with an included array whose resources are
 * matched by type and id, asserts the resulting fields, then writes the model and reads it again.
 * The last test checks that a missing required key makes the JsonDataException name that key.
 */
package com.dranebex.core.models

import com.dranebex.core.models.chat.KusChannelType
import com.dranebex.core.models.chat.KusChatAttachment
import com.dranebex.core.models.chat.KusChatMessage
import com.dranebex.core.models.chat.KusChatMessageDirection
import com.dranebex.core.models.chat.KusConversation
import com.dranebex.core.models.chat.KusKbDeflectMessageTemplate
import com.dranebex.core.models.chat.KusListMessageTemplate
import com.dranebex.core.models.chat.KusMLLMessageTemplate
import com.dranebex.core.models.chat.KusMessageAction
import com.dranebex.core.models.chat.KusQuickReplyMessageTemplate
import com.dranebex.core.models.chat.KusSatisfaction
import com.dranebex.core.models.chat.KusSatisfactionAnswer
import com.dranebex.core.models.chat.KusSatisfactionForm
import com.dranebex.core.models.chat.KusSatisfactionNetworkPostBody
import com.dranebex.core.models.chat.KusSatisfactionScaleType
import com.dranebex.core.models.chat.KusSatisfactionStatus
import com.dranebex.core.models.chat.KusTextMessageTemplate
import com.dranebex.core.models.chat.TextPreview
import com.dranebex.core.models.kb.KusKbArticle
import com.dranebex.core.models.kb.KusKbCategory
import com.squareup.moshi.Types
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test

class KusChatModelsJsonTest {
    /**
     * JUnit builds a new instance for each test method, so logging is silenced before every test's
     * first read.
     */
    init {
        quietLog()
    }

    /**
     * The input is an envelope object holding a data array, not a bare JSON array. Reading it
     * relies on kusMoshi answering for the parameterized List type that Types.newParameterizedType
     * builds. That type is needed because the element type argument is erased at runtime.
     */
    private fun <T> readList(element: Class<T>, json: String): List<T>? =
        kusMoshi.adapter<List<T>>(Types.newParameterizedType(List::class.java, element)).fromJson(j(json))

    /**
     * KusConversation cannot be read without this pubnub block (see requiredFieldMissingIsNamed),
     * so every conversation document in this file splices it into attributes. There is one channel
     * of each type, so the shared_conversation entry can be picked out by its KusChannelType
     * value.
     */
    private val channels = """'pubnub':{'data':{'channelGroup':'cg1','channels':[
        {'name':'ext-c1','type':'conversation','status':'active'},
        {'name':'shared-c1','type':'shared_conversation','status':'active'}]}}"""

    /**
     * The slug default starts with its own comma, so passing an empty string drops the key and
     * still leaves valid JSON. For example, article("d1", "art1", true) gives resource id d1,
     * article art1 and slug s-art1. docId is the JSON:API id and articleId is the attributes'
     * article key.
     */
    private fun article(docId: String, articleId: String, published: Boolean, slug: String = ",'slug':'s-$articleId'") =
        """{'type':'article','id':'$docId','attributes':{'article':'$articleId','title':'T $articleId','lang':'en',
        'published':$published,'scope':'public','version':3,'hash':'h','htmlBody':'<p>x</p>'$slug}}"""

    /**
     * The flags fragment follows a trailing comma, so callers must pass at least one key. Here it
     * carries the disabled, deleted and published flags.
     */
    private fun category(id: String, flags: String) =
        """{'type':'category','id':'$id','attributes':{'title':'Cat $id','positions':[],'categoryPositions':[],
        'createdAt':'2024-01-01T00:00:00.000Z','updatedAt':'2024-01-01T00:00:00.000Z',$flags}}"""

    @Test
    fun conversationReadAndWrite() {
        // This document sets lockedAt and a mergedTo relationship, which the closed and mergedTo
        // assertions depend on. The satisfaction is an inline object, not an included resource.
        val conversation = read<KusConversation>(
            """{'data':{'type':'chat_session','id':'c1','attributes':{'preview':'Hello there','trackingId':'trk1',
            'lastMessageAt':'2024-03-01T10:00:00.000Z','lockedAt':'2024-03-01T11:00:00.000Z','brand':'b1',
            'satisfaction':{'id':'s1','status':'offered'},$channels},
            'relationships':{'mergedTo':{'data':{'type':'chat_session','id':'c2'}}}}}"""
        )!!
        assertEquals("c1", conversation.id)
        assertEquals(TextPreview("Hello there"), conversation.preview)
        // The conversation counts as closed here, where lockedAt has a value. The c3 conversation
        // below has a null lockedAt and is not closed.
        assertTrue(conversation.isConversationClosed())
        assertEquals("c2", conversation.mergedTo)
        assertEquals(KusSatisfactionStatus.OFFERED, conversation.satisfaction!!.status)
        // The lastMessageAt string is read as UTC epoch milliseconds.
        assertEquals(1709287200000, conversation.lastMessageAt)
        assertEquals(
            "shared-c1",
            conversation.channelInfo.data.channels.first { it.type == KusChannelType.SHARED_CONVERSATION.value }.name
        )

        val json = write(conversation)
        assertTrue(json, json.contains(j("'preview':'Hello there'")))
        // Reading the written JSON back gives the same model except for an empty id, so the
        // original is compared with its id blanked.
        assertEquals(conversation.copy(id = ""), read<KusConversation>(json))

        // The data array mixes a user resource in with the chat_session, and only c3 comes out, so
        // resources of other types are dropped. This conversation has no brand attribute, so the
        // brand comes only from relationships.
        val list = readList(
            KusConversation::class.java,
            """{'data':[{'type':'chat_session','id':'c3','attributes':{'trackingId':null,'lockedAt':null,$channels},
            'relationships':{'brand':{'data':{'type':'brand','id':'b2'}}}},{'type':'user','id':'u1','attributes':{}}]}"""
        )!!
        assertEquals(listOf("c3"), list.map { it.id })
        // brandId is filled from relationships.brand.
        assertEquals("b2", list[0].brandId)
        assertFalse(list[0].isConversationClosed())
    }

    @Test
    fun chatMessagesWithAttachmentsAndEveryTemplateKind() {
        // Each message links exactly one template by id through relationships. The template's
        // attributes come from the matching entry in included.
        fun message(id: String, template: String) =
            """{'type':'chat_message','id':'$id','attributes':{'body':'b $id','direction':'out','lang':'en'},
            'relationships':{'template':{'data':{'type':'template','id':'$template'}}}}"""
        fun template(id: String, attributes: String) = "{'type':'template','id':'$id','attributes':{$attributes}}"
        // The child node has children set to null, which checks that a leaf with a null subtree
        // reads.
        val mllChildren = "'children':[{'id':'c','displayName':'Child','children':null}]"
        // m1 has attachments and a sender but no template. m2 to m6 each point to one of t1 to t5.
        // Article d1 sits in included between the templates, and the assertions show it ends up in
        // the deflection template's articles even though t3 declares no relationship to it.
        val messages = readList(
            KusChatMessage::class.java,
            """{'data':[{'type':'chat_message','id':'m1','attributes':{'body':'See','direction':'in',
            'createdAt':'2024-03-01T10:00:00.000Z'},'relationships':{'sentBy':{'data':{'type':'customer','id':'cu1'}},
            'attachments':{'data':[{'type':'attachment','id':'a1'},{'type':'attachment','id':'a2'}]}}},
            ${message("m2", "t1")},${message("m3", "t2")},${message("m4", "t3")},${message("m5", "t4")},
            ${message("m6", "t5")}],
            'included':[${template("t1", "'templateType':'text','body':'Plain'")},
            ${template("t2", "'templateType':'quick_reply','body':'Pick','actions':[{'displayText':'Yes','value':'y'}]")},
            ${template("t3", "'templateType':'deflection','body':'Read','followupText':'Helped?','actions':[]")},
            ${article("d1", "art1", true)},
            ${template("t4", "'templateType':'mll','body':'Choose','actions':{'tree':{'id':'r','displayName':'Root',$mllChildren}}")},
            ${template("t5", "'templateType':'list','body':'Items','actions':[{'titleText':'A','value':'a'}]")}]}"""
        )!!
        assertEquals(listOf("m1", "m2", "m3", "m4", "m5", "m6"), messages.map { it.id })
        val first = messages[0]
        assertEquals(KusChatMessageDirection.CUSTOMER, first.direction)
        // The attachment ids come straight from the relationship data, since no attachment
        // resources are included.
        assertEquals(listOf("a1", "a2"), first.attachmentIds)
        assertEquals("cu1", first.sentById)
        assertEquals(1709287200000, first.createdAt)
        assertNull(first.template)
        // drop(1) skips m1, which has no template, so the remaining five templates line up with t1
        // to t5 in order.
        val templates = messages.drop(1).map { it.template!! }
        assertEquals(listOf("t1", "t2", "t3", "t4", "t5"), templates.map { it.id })
        assertEquals(KusTextMessageTemplate("Plain"), templates[0])
        assertEquals(listOf(KusMessageAction("Yes", "y")), (templates[1] as KusQuickReplyMessageTemplate).actions)
        val deflect = templates[2] as KusKbDeflectMessageTemplate
        assertEquals(listOf("d1" to "art1"), deflect.articles!!.map { it.id to it.articleId })
        assertEquals("Child", (templates[3] as KusMLLMessageTemplate).actions.tree.children!![0].displayName)
        assertEquals("a", (templates[4] as KusListMessageTemplate).actions[0].value)

        for (message in messages) {
            val json = write(message)
            // Each written message embeds its template together with its templateType key, which
            // tells the subtypes apart when the message is read back.
            assertTrue(json, message.template == null || json.contains(j("'templateType':'${message.template!!.templateType}'")))
            // The round trip is compared as text: writing the reread message must reproduce
            // exactly the same JSON string.
            assertEquals(json, write(read<KusChatMessage>(json)!!))
        }

        val attachment = read<KusChatAttachment>(
            """{'data':{'type':'attachment','id':'a1','attributes':{'name':'f.png','contentType':'image/png',
            'createdAt':'2024-03-01T10:00:00.000Z','updatedAt':'2024-03-01T10:00:01.000Z','contentLength':2048},
            'links':{'related':'https://files/a1'}}}"""
        )!!
        // The expected value reuses the parsed rawJson and pins every other field. The two
        // timestamps differ by 1709287201000 − 1709287200000 = 1000 ms, matching the one-second
        // gap between the createdAt and updatedAt strings. The URL comes from links.related.
        assertEquals(KusChatAttachment("a1", attachment.rawJson, "f.png", 1709287200000, 1709287201000, "image/png", 2048, "https://files/a1"), attachment)
        // rawJson is kept as serialized JSON text with double quotes, including the links block.
        assertTrue(attachment.rawJson!!.contains("\"related\":\"https://files/a1\""))
    }

    @Test
    fun satisfactionFormAndResponseReadAndWrite() {
        // This form fragment is reused in three shapes: as an included resource, as its own data
        // envelope, and as a bare object.
        val form = """'name':'CSAT','enabled':true,'introduction':'Rate us','ratingPrompt':'How?',
            'scale':{'labelHigh':'Great','labelLow':'Bad','type':'number','options':5},
            'questions':[{'id':'q1','type':'text','prompt':'Why?'}]"""
        // The included satisfaction f1 becomes the form of response sr1, and
        // relationships.conversation supplies conversationId.
        val satisfaction = read<KusSatisfaction>(
            """{'data':{'type':'satisfaction_response','id':'sr1','attributes':{'status':'rated','rating':4,
            'answers':[{'id':'q1','answer':'Good'}],'scheduledFor':'2024-03-01T12:00:00.000Z'},
            'relationships':{'conversation':{'data':{'type':'chat_session','id':'c1'}}}},
            'included':[{'type':'satisfaction','id':'f1','attributes':{$form}}]}"""
        )!!
        assertEquals("sr1", satisfaction.id)
        assertEquals("c1", satisfaction.conversationId)
        assertEquals(KusSatisfactionStatus.RATED, satisfaction.response!!.status)
        assertEquals(4, satisfaction.response!!.rating)
        assertEquals(listOf(KusSatisfactionAnswer("q1", "Good")), satisfaction.response!!.answers)
        // This is 1709294400000 − 1709287200000 = 7,200,000 ms, which is two hours after the
        // createdAt value used in the other tests.
        assertEquals(1709294400000, satisfaction.response!!.scheduledFor)
        assertEquals("f1", satisfaction.form!!.id)
        assertEquals(KusSatisfactionScaleType.NUMBER, satisfaction.form!!.scale.type)
        assertEquals("Why?", satisfaction.form!!.questions.single().prompt)
        // The written satisfaction starts with its id and then rawJson holding the whole original
        // document, data envelope included.
        assertTrue(write(satisfaction).startsWith(j("{'id':'sr1','rawJson':{'data'")))

        val documentForm = read<KusSatisfactionForm>("{'data':{'type':'satisfaction','id':'f2','attributes':{$form}}}")!!
        // A form read from included and one read from its own envelope are equal once rawJson is
        // cleared and the ids are aligned.
        assertEquals(satisfaction.form!!.copy(id = "f2", rawJson = null), documentForm.copy(rawJson = null))
        // A bare attribute object with no envelope also reads. It gives the same form with a null
        // id.
        assertEquals(documentForm.copy(id = null, rawJson = null), read<KusSatisfactionForm>("{$form}"))

        // submittedAt is written from epoch milliseconds: 0L becomes the epoch instant in ISO form
        // without a fraction of a second, unlike the .000Z strings that are read.
        assertEquals(
            j("{'answers':[{'id':'q1','answer':'Good'}],'rating':5,'submittedAt':'1970-01-01T00:00:00Z'}"),
            write(KusSatisfactionNetworkPostBody(listOf(KusSatisfactionAnswer("q1", "Good")), 5, 0L))
        )
    }

    @Test
    fun knowledgeBaseArticleAndCategory() {
        val article = read<KusKbArticle>("{'data':${article("d1", "art1", true)}}")!!
        assertEquals("d1", article.id)
        assertEquals("art1", article.articleId)
        assertEquals(KusKbArticle.KBArticleScope.PUBLIC, article.scope)
        assertEquals(3L, article.version)
        // Articles keep rawJson as a String, whereas KusChatSetting keeps a Map.
        assertTrue(article.rawJson is String)
        assertTrue(write(article).contains(j("'article':'art1','title':'T art1'")))

        // positions lists art2, art1 and an id with no matching included article.
        // categoryPositions orders sub2, sub1, sub3, and sub3 is flagged as disabled.
        val category = read<KusKbCategory>(
            """{'data':{'type':'category','id':'cat1','attributes':{'title':'Help','parent':null,'published':true,
            'positions':['art2','art1','missing'],'categoryPositions':['sub2','sub1','sub3'],
            'createdAt':'2024-01-01T00:00:00.000Z','updatedAt':'2024-01-02T00:00:00.000Z'}},
            'included':[${category("sub1", "'disabled':false,'deleted':false,'published':true")},
            ${category("sub2", "'disabled':false,'deleted':false,'published':true")},
            ${category("sub3", "'disabled':true,'deleted':false,'published':true")},
            ${article("d1", "art1", true)},${article("d2", "art2", true)},${article("d3", "art3", false)}]}"""
        )!!
        assertEquals("cat1", category.id)
        // This is the updatedAt string as epoch milliseconds, one day (86,400,000 ms) after
        // 1704067200000.
        assertEquals(1704153600000, category.updatedAt)
        // Subcategories follow the order of categoryPositions, and sub3, the one with disabled
        // true, is left out.
        assertEquals(listOf("sub2", "sub1"), category.subcategories!!.map { it.id })
        // Articles follow the order of positions, matched on articleId and reported by document
        // id. 'missing' matches nothing, and art3 never appears in positions.
        assertEquals(listOf("d2", "d1"), category.articles!!.map { it.id })
    }

    @Test
    fun requiredFieldMissingIsNamed() {
        // A conversation without the pubnub attribute fails with an exception naming 'pubnub'.
        assertMissing("pubnub") {
            read<KusConversation>("{'data':{'type':'chat_session','id':'c1','attributes':{'trackingId':null,'lockedAt':null}}}")
        }
        // A quick_reply template without actions fails, even though the message itself is
        // complete.
        assertMissing("actions") {
            read<KusChatMessage>(
                """{'data':{'type':'chat_message','id':'m1','attributes':{'body':'b','direction':'out'},
                'relationships':{'template':{'data':{'type':'template','id':'t1'}}}},
                'included':[{'type':'template','id':'t1','attributes':{'templateType':'quick_reply','body':'Pick'}}]}"""
            )
        }
        // Here the templateType key is present but holds the value card, and the resulting error
        // still names 'templateType'.
        assertMissing("templateType") { read<KusChatMessage>("{'body':'b','direction':'out','template':{'templateType':'card'}}") }
        // Passing an empty slug fragment removes the slug key from the article.
        assertMissing("slug") { read<KusKbArticle>("{'data':${article("d1", "art1", true, slug = "")}}") }
    }
}
