/*
 * Chat screen tests for attachments, assistant opening messages and ending a chat, built on
 * KusChatTestBase's launch and row-reading helpers. Attachments go through the real attachment
 * button and dialog. pick registers an activity for GET_CONTENT, writes a file under the app's
 * external pictures folder, chooses the dialog's last item, and answers the resulting chooser with
 * a FileProvider uri for that file. noThumbnails has to be called before the chat opens, so the
 * content resolver already maps the authority to the replacement provider when attachments are
 * read.
 */
package com.dranebex.ui.ui.chat

import android.app.Activity
import android.app.AlertDialog
import android.content.Intent
import android.content.pm.ActivityInfo
import android.content.pm.ProviderInfo
import android.content.pm.ResolveInfo
import android.net.Uri
import android.os.Bundle
import android.os.Environment
import android.view.View
import android.widget.TextView
import androidx.core.content.FileProvider
import androidx.recyclerview.widget.RecyclerView
import com.dranebex.app
import com.dranebex.find
import com.dranebex.ui.R
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowContentResolver
import org.robolectric.shadows.ShadowDialog
import java.awt.image.BufferedImage
import java.io.File
import java.io.FileNotFoundException
import javax.imageio.ImageIO

/**
 * Both noThumbnails, which registers its provider here, and pick, which builds file uris here, use
 * this authority; the picked uri only resolves if the two agree.
 */
private const val AUTHORITY = "com.sytavia.kustomersdk"

@RunWith(RobolectricTestRunner::class)
class KusChatExtrasTest : KusChatTestBase() {

    /** The app's file provider, without the thumbnails that Robolectric can't decode. */
    private fun noThumbnails() = ShadowContentResolver.registerProviderInternal(AUTHORITY, object : FileProvider() {
        // Requests for an image type throw FileNotFoundException, so thumbnail loading takes its
        // failure path, while other types go to FileProvider as usual. attachInfo is given
        // grantUriPermissions because FileProvider refuses to attach without it.
        override fun openTypedAssetFile(uri: Uri, mimeTypeFilter: String, opts: Bundle?) =
            if (mimeTypeFilter == "image/*") throw FileNotFoundException() else super.openTypedAssetFile(uri, mimeTypeFilter, opts)
    }.apply { attachInfo(app, ProviderInfo().also { it.authority = AUTHORITY; it.grantUriPermissions = true }) })

    private fun pick(name: String, size: Int) {
        // Registering a resolver for this exact intent gives the chooser an activity to resolve;
        // the package and class names only need to be present.
        val getContent = Intent(Intent.ACTION_GET_CONTENT).setType("*/*").addCategory(Intent.CATEGORY_OPENABLE)
        shadowOf(app.packageManager).addResolveInfoForIntent(getContent, ResolveInfo().apply {
            activityInfo = ActivityInfo().apply { packageName = "files"; this.name = "Picker" }
        })
        // A .png name gets a real size-by-size image so it can be read as one; any other name gets
        // size zero bytes, which is how the test sets the file length.
        val file = File(app.getExternalFilesDir(Environment.DIRECTORY_PICTURES), name)
        if (name.endsWith(".png")) ImageIO.write(BufferedImage(size, size, BufferedImage.TYPE_INT_RGB), "png", file)
        else file.writeBytes(ByteArray(size))
        // The attach icon opens an AlertDialog, and its last list item is the one that leads to
        // the chooser, as the ACTION_CHOOSER assertion checks.
        view<View>(R.id.iv_attachment).performClick()
        val dialog = ShadowDialog.getLatestDialog() as AlertDialog
        shadowOf(dialog).clickOnItem(dialog.listView.adapter.count - 1)
        val picker = shadowOf(activity).nextStartedActivityForResult
        assertEquals(Intent.ACTION_CHOOSER, picker.intent.action)
        // The result reaches the activity as if the picker had returned the file's content uri.
        shadowOf(activity).receiveResult(picker.intent, Activity.RESULT_OK,
            Intent().setData(FileProvider.getUriForFile(app, AUTHORITY, file)))
    }

    /**
     * getChildAt counts laid-out children, so an index matches the position in rows() while every
     * row fits on screen.
     */
    private fun row(index: Int): View = view<RecyclerView>(R.id.rv_chat).getChildAt(index)

    @Test
    fun imageAndDocumentUploadAndShowAnOversizedFileIsRefused() {
        noThumbnails()
        openNewChat()
        // 5_000_001 bytes is one byte over five million, and the refusal text names a 5 MB limit.
        pick("big.pdf", 5_000_001)
        waitFor("refusal") { find(activity.window.decorView, "Attachment size cannot be more than 5 MB") != null }

        pick("photo.png", 40)
        pick("notes.pdf", 3_000)
        // Two thumbnails mean both later picks were accepted and the refused file added none.
        waitFor("thumbnails") { view<RecyclerView>(R.id.rv_thumbnail_attachment).childCount == 2 }
        send("Two files")
        // rows() turns a shown image into the word "image", while the document row shows its file
        // name.
        waitFor("sent") { rows() == listOf("Two files", "image", "notes.pdf") }
        // Keyed by file name, so the set check also fails if either file arrives under another
        // name; the size of notes.pdf must equal the 3_000 bytes written.
        val attachments = service.attachments.values.associate { it.name to it.bytes?.size }
        assertEquals(setOf("photo.png", "notes.pdf"), attachments.keys)
        assertEquals(3_000, attachments["notes.pdf"])

        // Index 1 is the image row, following the order checked just above.
        row(1).findViewById<View>(R.id.iv_image).performClick()
        waitFor("large image") { navHost().navController.currentDestination?.id == R.id.kusLargeImageViewerFragment }
        // "1 / 1" means the viewer counts only the photo, although two attachments were sent.
        waitFor("header") { view<TextView>(R.id.tv_header).text == "1 / 1" }
    }

    @Test
    fun assistantInitialMessagesShowOnANewConversation() {
        // The step is added before the chat opens, so a new conversation shows it as its only row
        // before the customer sends anything.
        service.addAssistant("Bot").initialMessages += stubs.chatservice.AssistantStep("Hi, I am a bot")
        openNewChat()
        waitFor("initial messages") { rows() == listOf("Hi, I am a bot") }
    }

    @Test
    fun endingTheChatShowsTheEndedRow() {
        openNewChat()
        send("Bye")
        // The end button is waited for only after a first message has been sent.
        waitFor("end chat button") { view<View>(R.id.end_chat).isShown }
        view<View>(R.id.end_chat).performClick()
        waitFor("end sheet") { navHost().navController.currentDestination?.id == R.id.kusEndChatBottomSheet }
        // The sheet is taken as the last fragment in the nav host's child manager, the one
        // navigation just added.
        val sheet = navHost().childFragmentManager.fragments.last()
        // The sheet has its own end_chat view; clicking it confirms the end, unlike the chat
        // screen's button with the same id, which only opened the sheet.
        sheet.requireView().findViewById<View>(R.id.end_chat).performClick()
        waitFor("ended row") { rows() == listOf("Bye", "Chat has ended") }
        // Besides the ended row, the service's conversation must be closed and the message input
        // hidden.
        assertTrue(service.conversation(conversationId()).closed)
        assertTrue(!view<View>(R.id.et_type_message).isShown)
    }
}
