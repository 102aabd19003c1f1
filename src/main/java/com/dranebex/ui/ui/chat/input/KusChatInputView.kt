/*
 * Builds the chat input bar, a LinearLayout with a message field, a send button, an attachment
 * button and a horizontal list of attachment thumbnails. initView must run before any listener
 * fires, because it sets the lateinit view model and adapter and then registers observers and
 * listeners. Typed text, sends, attachments, permission requests and activity launches all go to
 * KusChatViewModel, which performs the launches. The hosting screen must pass permission and
 * activity results back into onRequestPermissionsResult and onActivityResult. There the request
 * code decides whether to reopen the camera or picker, or to attach the returned URI once it
 * passes a total-size check.
 */
package com.dranebex.ui.ui.chat.input

import android.Manifest
import android.app.Activity
import android.app.AlertDialog
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.net.Uri
import android.os.Build.VERSION
import android.os.Build.VERSION_CODES
import android.provider.MediaStore
import android.text.Editable
import android.text.TextWatcher
import android.text.format.Formatter
import android.util.AttributeSet
import android.view.LayoutInflater
import android.view.inputmethod.EditorInfo
import android.widget.LinearLayout

import androidx.lifecycle.LifecycleOwner
import androidx.lifecycle.Observer

import com.dranebex.core.exception.KusApplicationException
import com.dranebex.core.models.KusChatAvailability
import com.dranebex.core.utils.log.KusLog
import com.dranebex.ui.R
import com.dranebex.ui.adapters.KusAdapter
import com.dranebex.ui.databinding.KusChatInputBarLayoutBinding
import com.dranebex.ui.model.KusThumbnailFile
import com.dranebex.ui.ui.chat.KusChatViewModel
import com.dranebex.ui.utils.extensions.remove
import com.dranebex.ui.utils.extensions.show
import com.dranebex.ui.utils.extensions.showKeyboard
import com.dranebex.ui.utils.extensions.showSnackbar
import com.dranebex.ui.utils.helpers.KusFileUtil
import com.dranebex.ui.utils.helpers.KusPermission

import java.io.File
import kotlin.math.pow

/**
 * The four request codes have different values, so each result callback can tell the camera flow
 * from the document flow.
 */
private const val REQUEST_TAKE_PHOTO = 1122

private const val DOCUMENT_INTENT = 1123

private const val REQUEST_CAMERA_PERMISSION = 1133

private const val REQUEST_DOCUMENT_PERMISSION = 1134

/**
 * 10^6 × 9.5 = 9,500,000 bytes, held as a Double. attachDocument uses it as the cap on the
 * combined size of all pending attachments, not on each file.
 */
private val MAX_ATTACHMENT_SIZE = (10.0.pow(6) * 9.5)

class KusChatInputView : LinearLayout {

    // These are set in initView and setupAdapter; reading them earlier throws
    // UninitializedPropertyAccessException.
    private lateinit var viewModel: KusChatViewModel
    private lateinit var viewLifecycleOwner: LifecycleOwner
    private lateinit var adapter: KusAdapter

    // region Properties
    //Camera attachment properties
    private var currentPhotoUri: Uri? = null
    // endregion

    private lateinit var binding: KusChatInputBarLayoutBinding

    // Both thumbnail item views share this listener. It only asks the view model to remove the
    // file, and the inputAttachments observer then redraws or hides the list.
    private val thumbnailClickListener = object : ThumbnailClickListener {
        override fun removeClicked(thumbnailFile: KusThumbnailFile) {
            viewModel.removeAttachment(thumbnailFile)
        }
    }

    // All three constructors inflate the bar layout with attachToRoot true, so its views become
    // children of this LinearLayout.
    constructor(context: Context) : super(context) {
        val inflater =
            context.getSystemService(Context.LAYOUT_INFLATER_SERVICE) as LayoutInflater
        binding = KusChatInputBarLayoutBinding.inflate(inflater, this, true)
    }

    constructor(context: Context, attrs: AttributeSet) : super(context, attrs) {
        val inflater =
            context.getSystemService(Context.LAYOUT_INFLATER_SERVICE) as LayoutInflater
        binding = KusChatInputBarLayoutBinding.inflate(inflater, this, true)
    }

    constructor(
        context: Context,
        attrs: AttributeSet,
        defStyleAttr: Int
    ) : super(context, attrs, defStyleAttr) {
        val inflater =
            context.getSystemService(Context.LAYOUT_INFLATER_SERVICE) as LayoutInflater
        binding = KusChatInputBarLayoutBinding.inflate(inflater, this, true)
    }

    // Checks the new file against the space left under MAX_ATTACHMENT_SIZE. Example: pending files
    // totalling 6,000,000 bytes leave 3,500,000; a 4,000,000-byte file gives -500,000, so a
    // snackbar shows the formatted remaining space and nothing is attached. A null URI or null
    // file details does nothing.
    private fun attachDocument(uri: Uri?) {
        try {
            if (uri != null) {
                KusFileUtil.getThumbnailFileDetails(context, uri)?.let {
                    // A null attachment list counts as 0 bytes.
                    val attachmentsSizeInBytes = viewModel.inputAttachments.value?.map { file ->
                        file.fileSize
                    }?.sum() ?: 0L
                    val remainingAttachmentSpace =
                        (MAX_ATTACHMENT_SIZE - attachmentsSizeInBytes.toDouble())
                    // A file that exactly fills the remaining space gives 0 and is still accepted.
                    if ((remainingAttachmentSpace - it.fileSize) < 0) {
                        val remainingSpace = Formatter.formatFileSize(
                            context,
                            remainingAttachmentSpace.toLong()
                        )
                        val errorMessage =
                            context.getString(R.string.kus_total_attachment_size_cannot_be_more_than) + " " + remainingSpace
                        showSnackbar(errorMessage)
                        return
                    }
                    viewModel.attachDocument(it)
                }
            }
        } catch (e: KusApplicationException) {
            val errorMessage = context.getString(R.string.kus_attachment_size_cannot_be_more_than)
            showSnackbar(errorMessage)
        }
    }

    // Returns silently when no app can handle ACTION_IMAGE_CAPTURE. If creating the target file
    // fails, it logs, shows a snackbar and launches nothing.
    private fun dispatchTakePictureIntent() {
        val takePictureIntent = Intent(MediaStore.ACTION_IMAGE_CAPTURE)

        // Ensure that there's a camera activity to handle the intent
        if (takePictureIntent.resolveActivity(context.packageManager) == null) {
            return
        }

        val photoFile: File? = try {
            KusFileUtil.createImageFile(context)

        } catch (ex: Exception) {
            // Error occurred while creating the File
            KusLog.kusLogError("Error creating file for capturing photo")
            val errorMessage = resources.getString(R.string.kus_unable_to_open_camera)
            showSnackbar(errorMessage)
            null
        }

        // Continue only if the File was successfully created
        if (photoFile != null) {
            // This is kept in a field because the camera writes to this uri and returns no data.
            // onActivityResult reads it back for REQUEST_TAKE_PHOTO.
            currentPhotoUri = KusFileUtil.getUriFromFile(context, photoFile)
            takePictureIntent.putExtra(MediaStore.EXTRA_OUTPUT, currentPhotoUri)
            // REQUEST_TAKE_PHOTO must match the case in onActivityResult that attaches
            // currentPhotoUri.
            val startIntent = KusStartIntent(takePictureIntent, REQUEST_TAKE_PHOTO)
            viewModel.startIntent(startIntent)
        }

    }

    // From API 23 (M) camera access is a runtime permission and may need to be requested first. On
    // older versions it is granted at install time, so the capture starts directly.
    private fun openCamera() {
        if (VERSION.SDK_INT >= VERSION_CODES.M) {
            if (!KusPermission.isCameraPermissionAvailable(context)) {
                // REQUEST_CAMERA_PERMISSION is routed back through onRequestPermissionsResult, which
                // calls openCamera again once the permission is granted.
                val request =
                    KusRequestPermission(Manifest.permission.CAMERA, REQUEST_CAMERA_PERMISSION)
                viewModel.requestPermission(request)
            } else {
                dispatchTakePictureIntent()
            }
        } else {
            dispatchTakePictureIntent()
        }
    }

    private fun openDocumentPicker() {
        // Any file selected
        val intentType = "*/*"
        // Dialog name
        val intentTitle = resources.getString(R.string.kus_attach_file)
        // REQUEST_DOCUMENT_PERMISSION is the permission request code and DOCUMENT_INTENT is the
        // activity request code. onActivityResult attaches data?.data for DOCUMENT_INTENT.
        showFilePicker(
            REQUEST_DOCUMENT_PERMISSION,
            intentType,
            intentTitle,
            DOCUMENT_INTENT
        )
    }

    private fun setClickListeners() {
        // Only afterTextChanged does work. It passes the trimmed text, so input made only of
        // whitespace reaches the view model as an empty string.
        binding.etTypeMessage.addTextChangedListener(object : TextWatcher {
            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {

            }

            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {

            }

            override fun afterTextChanged(s: Editable?) {
                viewModel.textChanged(s.toString().trim())
            }
        })

        // Returns true for every IME action, so all of them are consumed, but only SEND triggers a
        // send. Unlike the button, this path leaves the text and focus unchanged.
        binding.etTypeMessage.setOnEditorActionListener { _, actionId, _ ->
            when (actionId) {
                EditorInfo.IME_ACTION_SEND -> viewModel.sendClicked()
            }
            true
        }

        // sendClicked runs before the text is cleared. Clearing then fires afterTextChanged with
        // an empty string, so the view model sees the send first and the reset second.
        binding.btnSendMessage.setOnClickListener {
            viewModel.sendClicked()
            binding.etTypeMessage.text?.clear()
            binding.etTypeMessage.clearFocus()
        }

        // The camera option is offered only when the camera permission is declared. The click is
        // matched by label text rather than index, because the positions shift when the camera
        // entry is missing.
        binding.ivAttachment.setOnClickListener {
            val items = ArrayList<String>()
            if (KusPermission.isCameraPermissionDeclared(context)) {
                items.add(resources.getString(R.string.kus_camera))
            }
            items.add(resources.getString(R.string.kus_attach_file))

            AlertDialog.Builder(context).apply {
                setItems(items.toTypedArray()) { _, which ->
                    when (items[which]) {
                        resources.getString(R.string.kus_camera) -> openCamera()
                        resources.getString(R.string.kus_attach_file) -> openDocumentPicker()
                    }
                }
                setNegativeButton(R.string.kus_cancel, null)
                create().show()
            }


        }

    }

    // The adapter is given one item view for image thumbnails and one for document thumbnails,
    // both using the shared remove listener.
    private fun setupAdapter() {
        adapter = KusAdapter.createInstance(
            KusImageThumbnailItemView(thumbnailClickListener),
            KusDocumentThumbnailItemView(thumbnailClickListener)
        )
        binding.rvThumbnailAttachment.adapter = adapter
    }

    private fun setupObservers(
        viewModel: KusChatViewModel,
        viewLifecycleOwner: LifecycleOwner
    ) {
        // Only KUS_OFFLINE shows the leave-a-message hint. Every other value, including null,
        // shows the normal hint.
        viewModel.chatAvailability.observe(viewLifecycleOwner, Observer {
            if (it == KusChatAvailability.KUS_OFFLINE) {
                binding.etTypeMessage.hint = resources.getString(R.string.kus_leave_a_message)
            } else {
                binding.etTypeMessage.hint = resources.getString(R.string.kus_type_a_message)
            }
        })

        // True disables the button and dims it to half opacity; false enables it at full opacity.
        viewModel.sendButtonDisabled.observe(viewLifecycleOwner, Observer {
            binding.btnSendMessage.isEnabled = it.not()
            binding.btnSendMessage.alpha = if (it) 0.5f else 1.0f
        })

        // Each update passes the adapter a new list from toList and scrolls to the last index, so
        // the newest attachment is visible.
        viewModel.inputAttachments.observe(viewLifecycleOwner, Observer { attachments ->
            if (attachments.isEmpty()) {
                binding.rvThumbnailAttachment.remove()
            } else {
                binding.rvThumbnailAttachment.show()
                adapter.submitList(attachments.toList())
                binding.rvThumbnailAttachment.scrollToPosition(attachments.lastIndex)
            }
        })
    }

    // ACTION_GET_CONTENT with CATEGORY_OPENABLE asks only for content that can be opened as a
    // stream. The call returns silently when no app can handle it. Otherwise the view model
    // launches a chooser under intentRequestCode.
    private fun showFilePicker(
        requestPermissionCode: Int,
        intentType: String,
        intentTitle: String,
        intentRequestCode: Int
    ) {
        val intent = Intent().apply {
            type = intentType
            action = Intent.ACTION_GET_CONTENT
            addCategory(Intent.CATEGORY_OPENABLE)
        }
        if (intent.resolveActivity(context.packageManager) == null) {
            return
        }
        val chooserIntent = Intent.createChooser(intent, intentTitle)
        val startIntent = KusStartIntent(chooserIntent, intentRequestCode)
        viewModel.startIntent(startIntent)
    }

    // Only the first grant result is checked. An empty array, as when the request is cancelled,
    // counts as denied. On a grant, openCamera checks the permission again and starts the capture,
    // while openDocumentPicker reopens the picker.
    fun onRequestPermissionsResult(
        requestCode: Int,
        permissions: Array<out String>,
        grantResults: IntArray
    ) {
        when (requestCode) {
            REQUEST_CAMERA_PERMISSION -> {
                if ((grantResults.isNotEmpty()) && (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
                    openCamera()
                } else {
                    val errorMessage = resources.getString(R.string.kus_camera_permission_denied)
                    showSnackbar(errorMessage)
                }
            }

            REQUEST_DOCUMENT_PERMISSION -> {
                if ((grantResults.isNotEmpty()) && (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
                    openDocumentPicker()
                } else {
                    val errorMessage = resources.getString(R.string.kus_storage_permission_denied)
                    showSnackbar(errorMessage)
                }
            }
        }
    }


    // Results other than RESULT_OK, such as a cancelled capture or pick, are ignored.
    // currentPhotoUri lives only in this instance, so a view recreated between launch and result
    // holds null, and attachDocument then does nothing.
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        when (resultCode) {
            Activity.RESULT_OK -> {
                when (requestCode) {
                    REQUEST_TAKE_PHOTO -> {
                        attachDocument(currentPhotoUri)
                    }

                    DOCUMENT_INTENT -> attachDocument(data?.data)
                }
            }
        }
    }

    fun enableInputView() {
        binding.root.show()
    }

    fun disableInputView() {
        binding.root.remove()
    }

    // The order matters. viewModel must be set before observers and listeners use it, and the
    // adapter must exist before the inputAttachments observer calls submitList, which can happen
    // as soon as the observer is registered with an active owner.
    internal fun initView(
        viewModel: KusChatViewModel,
        viewLifecycleOwner: LifecycleOwner
    ) {
        this.viewModel = viewModel
        this.viewLifecycleOwner = viewLifecycleOwner
        setupAdapter()
        showKeyboard()
        setupObservers(viewModel, viewLifecycleOwner)
        setClickListeners()
    }


}
