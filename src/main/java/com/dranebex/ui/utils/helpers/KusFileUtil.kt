/*
 * Turns content Uris picked by the user into upload bytes, thumbnail details and tinted file-type
 * icons, and writes bitmaps to temporary picture files. For bytes, images other than gif go
 * through getBitmapFromUri, then rotateBitmap, then JPEG compression, while every other type is
 * copied raw by getDocumentByteArray. getThumbnailFileDetails reads the mime type, display name
 * and size from the content provider and rejects files over the size limit. The object's context
 * is fetched from DranebexCore when the object is first accessed, while several public helpers use
 * the Context passed to them instead.
 */
package com.dranebex.ui.utils.helpers

import android.content.ContentResolver
import android.content.Context
import android.database.Cursor
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Matrix
import android.graphics.Point
import android.graphics.drawable.Drawable
import android.net.Uri
import android.os.Environment
import android.os.ParcelFileDescriptor
import android.provider.DocumentsContract
import android.provider.OpenableColumns
import android.text.format.Formatter
import android.webkit.MimeTypeMap
import androidx.core.content.ContextCompat
import androidx.core.content.FileProvider
import androidx.core.graphics.drawable.DrawableCompat
import androidx.exifinterface.media.ExifInterface
import com.dranebex.core.DranebexCore
import com.dranebex.core.exception.KusApplicationException
import com.dranebex.core.utils.log.KusLog
import com.dranebex.ui.R
import com.dranebex.ui.model.KusThumbnailFile
import java.io.ByteArrayOutputStream
import java.io.File
import java.io.FileNotFoundException
import java.io.FileOutputStream
import java.io.IOException
import java.io.InputStream
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import kotlin.math.pow

private const val MAX_BITMAP_PIXELS = 1000 * 1000

/**
 * getUriFromFile appends this to the package name to form the FileProvider authority, so a package
 * com.example.app yields com.example.app.kustomersdk.
 */
private const val AUTHORITY_SUFFIX = ".kustomersdk"

internal object KusFileUtil {

    /**
     * Resolved once, on first access to the object; getFileByteArray and rotateBitmap read through
     * it rather than through a caller's Context.
     */
    val context: Context = DranebexCore.getInstance().getContext()

    // 5 MB
    private val MAX_FILE_SIZE = 5 * 10.0.pow(6.0)

    /**
     * A null bitmap gives null; otherwise the output is always JPEG at quality 70, whatever format
     * the source image had.
     */
    private fun getCompressedByteArrayFromBitmap(bitmap: Bitmap?): ByteArray? {

        return if (bitmap == null) null else ByteArrayOutputStream().let {
            bitmap.compress(Bitmap.CompressFormat.JPEG, 70, it)
            it.toByteArray()
        }

    }

    /**
     * Buffers the whole stream in memory. A null Uri or a null stream raises NullPointerException
     * through the non-null assertions, which the generic catch turns into a null result like any
     * other read failure.
     */
    private fun getDocumentByteArray(contentResolver: ContentResolver, fileUri: Uri?): ByteArray? {

        var inputStream: InputStream? = null
        val arrayBuffer = ByteArrayOutputStream()
        return try {
            inputStream = contentResolver.openInputStream(fileUri!!)
            var length: Int
            val buffer = ByteArray(1000)
            // The count read is captured before the -1 end check, so only the bytes actually
            // filled into the buffer are written out.
            while (inputStream!!.read(buffer, 0, buffer.size).also { length = it } != -1) {
                arrayBuffer.write(buffer, 0, length)
            }
            arrayBuffer.toByteArray()
        } catch (e: FileNotFoundException) {
            KusLog.kusLogError("FileNotFoundException ${e.message}")
            null
        } catch (e: Exception) {
            KusLog.kusLogError("Exception ${e.message}")
            null
        } finally {
            try {
                inputStream?.close()
                arrayBuffer.close()
            } catch (e: Exception) {
                KusLog.kusLogError("IOException ${e.message}")
            }
        }

    }

    /**
     * Uses the same extension keys as getFileTypeIcon, so each icon gets its matching tint; null
     * or unlisted extensions fall to the other-file color.
     */
    private fun getFileTypeColor(fileType: String?): Int {
        return when (fileType) {
            "pdf" -> R.color.kusPdfFileColor
            "xls", "xlsx" -> R.color.kusExcelFileColor
            "txt" -> R.color.kusTextFileColor
            "zip" -> R.color.kusZipFileColor
            "avi", "mp4", "mov" -> R.color.kusVideoFileColor
            "doc", "docx" -> R.color.kusWordFileColor
            else -> R.color.kusOtherFileColor
        }
    }

    private fun getMimeType(contentResolver: ContentResolver, uri: Uri): String? {
        return contentResolver.getType(uri)
    }

    /**
     * The Uri is opened a second time just to read EXIF data. If no stream can be opened, the
     * orientation lookup is null, which maps to 0 and returns the bitmap unchanged. Only the 90,
     * 180 and 270 tags rotate; mirrored orientations are also treated as 0. For example, ROTATE_90
     * on a 4000x3000 bitmap yields a new 3000x4000 bitmap.
     */
    @Throws(IOException::class)
    private fun rotateBitmap(uri: Uri?, bitmap: Bitmap?): Bitmap? {
        if (bitmap == null) return null
        val imgUri = uri ?: return bitmap
        // use closes the stream once ExifInterface has parsed it.
        return context.contentResolver.openInputStream(imgUri)?.use { ExifInterface(it) }.run {
            when (this?.getAttributeInt(ExifInterface.TAG_ORIENTATION, ExifInterface.ORIENTATION_NORMAL)) {
                ExifInterface.ORIENTATION_ROTATE_90 -> 90f
                ExifInterface.ORIENTATION_ROTATE_180 -> 180f
                ExifInterface.ORIENTATION_ROTATE_270 -> 270f
                ExifInterface.ORIENTATION_UNDEFINED -> 0f
                else -> 0f
            }
        }.let { rotationAngle ->
            if (rotationAngle != 0f) {
                Matrix().run {
                    postRotate(rotationAngle)
                    Bitmap.createBitmap(bitmap, 0, 0, bitmap.width, bitmap.height, this, true)
                }
            } else bitmap
        }
    }

    /**
     * The prefix carries the current time; createTempFile adds a unique part so calls within the
     * same second still get distinct files. If external storage is unavailable and the directory
     * is null, createTempFile falls back to the system temp directory.
     */
    @Throws(IOException::class)
    fun createImageFile(context: Context): File {
        // Create an image file name
        val timeStamp = SimpleDateFormat("yyyyMMdd_HHmmss", Locale.getDefault()).format(Date())

        val imageFileName = "JPEG_" + timeStamp + "_"
        val storageDir: File? = context.getExternalFilesDir(Environment.DIRECTORY_PICTURES)
        return File.createTempFile(
                imageFileName, /* prefix */
                ".jpg", /* suffix */
                storageDir /* directory */
        )
    }

    /**
     * Decodes at full resolution with no sampling, so very large photos are loaded whole into
     * memory.
     */
    @Throws(IOException::class)
    fun getBitmapFromUri(context: Context, uri: Uri?): Bitmap? {
        uri ?: return null
        val parcelFileDescriptor: ParcelFileDescriptor? = context.contentResolver.openFileDescriptor(uri, "r")
        val fileDescriptor = parcelFileDescriptor?.fileDescriptor
        // decodeFileDescriptor returns null for undecodable data or a null descriptor.
        val image: Bitmap? = BitmapFactory.decodeFileDescriptor(fileDescriptor)
        parcelFileDescriptor?.close()
        return image
    }

    /**
     * A null or blank mime type gives null at once. For example, "image/png" becomes recompressed
     * JPEG bytes, while "image/gif" and "application/pdf" are copied byte for byte, so gif frames
     * are not flattened into one bitmap. Any exception is logged with the file name, and null is
     * returned.
     */
    fun getFileByteArray(mimeType: String?, uri: Uri?, fileName: String): ByteArray? {
        if (mimeType.isNullOrBlank()) {
            return null
        }
        var fileByteArray: ByteArray? = null
        try {
            if (mimeType.startsWith("image") && !mimeType.contains("gif")) {
                var bitmap = getBitmapFromUri(context, uri) ?: return null
                bitmap = rotateBitmap(uri, bitmap) ?: return null
                fileByteArray = getCompressedByteArrayFromBitmap(bitmap)
            } else {
                fileByteArray = getDocumentByteArray(context.contentResolver, uri)
            }
        } catch (e: Exception) {
            KusLog.kusLogError("Error while getting FileByteArray for file $fileName", e)
        }
        return fileByteArray
    }

    /**
     * The extension comes from the platform mime map; for example, "application/pdf" maps to "pdf"
     * and so to the pdf icon and the pdf color. A mime type with no known extension gets the
     * generic icon and color.
     */
    fun getFileTypeDrawable(mimeType: String?, context: Context): Drawable? {
        val extension: String? = MimeTypeMap.getSingleton().getExtensionFromMimeType(mimeType)
        val fileTypeIcon: Int = getFileTypeIcon(extension)
        val fileTypeColor: Int = getFileTypeColor(extension)
        val drawable: Drawable? = ContextCompat.getDrawable(context, fileTypeIcon)
        if (drawable != null) {
            DrawableCompat.setTint(drawable, ContextCompat.getColor(context, fileTypeColor))
        }
        return drawable
    }

    fun getFileTypeIcon(fileType: String?): Int {
        return when (fileType) {
            "pdf" -> R.drawable.ic_kus_pdf
            "xls", "xlsx" -> R.drawable.ic_kus_xls
            "txt" -> R.drawable.ic_kus_txt
            "zip" -> R.drawable.ic_kus_zip
            "avi", "mp4", "mov" -> R.drawable.ic_kus_video
            "doc", "docx" -> R.drawable.ic_kus_word
            else -> R.drawable.ic_kus_others
        }
    }

    /**
     * Only content-scheme Uris are handled; any other Uri returns null. Image types get an Image
     * entry with a 100x100 document thumbnail, and all other types get a Document entry. The name
     * and size are read from the first row of the provider's cursor.
     */
    @Throws(KusApplicationException::class)
    fun getThumbnailFileDetails(context: Context, uri: Uri): KusThumbnailFile? {

        val uriPath: String = uri.toString()
        var kusFile: KusThumbnailFile? = null

        // The scheme is matched as a string prefix of the whole Uri.
        if (uriPath.startsWith(ContentResolver.SCHEME_CONTENT)) {
            val mimeType = getMimeType(context.contentResolver, uri)
            if (mimeType != null && mimeType.startsWith("image")) {
                val documentThumbnail = DocumentsContract.getDocumentThumbnail(context.contentResolver, uri, Point(100, 100), null)
                kusFile = KusThumbnailFile.Image(uri = uri, bitmap = documentThumbnail)
            } else {
                kusFile = KusThumbnailFile.Document(uri = uri)
            }
            kusFile.fileType = mimeType
            // Throws NullPointerException if the provider returns no cursor.
            val cursor: Cursor = context.contentResolver.query(uri, null, null, null, null)!!

            val nameIndex = cursor.getColumnIndex(OpenableColumns.DISPLAY_NAME)
            val sizeIndex = cursor.getColumnIndex(OpenableColumns.SIZE)

            cursor.moveToFirst()
            kusFile.fileName = cursor.getString(nameIndex)
            val fileSize = cursor.getLong(sizeIndex)
            // The Long size is compared with the double limit of 5,000,000 bytes, so 5,000,000
            // passes and 5,000,001 throws. The cursor is closed before the throw.
            if (fileSize > MAX_FILE_SIZE) {
                cursor.close()
                throw KusApplicationException("File size greater than 5 MB")
            }
            kusFile.fileSize = fileSize
            // Gives a locale-aware readable size string for display, next to the raw byte count.
            kusFile.displayFileSize = Formatter.formatFileSize(context, fileSize)

            cursor.close()
        }

        return kusFile

    }

    fun getUriFromFile(context: Context, file: File): Uri {
        return FileProvider.getUriForFile(context, "${context.packageName}$AUTHORITY_SUFFIX", file)
    }

    /**
     * The bitmap is written as PNG into a file from createImageFile, and the PNG quality value is
     * ignored because PNG is lossless. The result is a file-scheme Uri, not a FileProvider one,
     * and null if creating or writing the file fails.
     */
    fun saveBitmap(context: Context, bitmap: Bitmap): Uri? {
        var tempImageUri: Uri? = null
        try {
            val tempImageFile: File = createImageFile(context)
            val fos = FileOutputStream(tempImageFile)
            bitmap.compress(Bitmap.CompressFormat.PNG, 90, fos)
            fos.close()
            tempImageUri = Uri.fromFile(tempImageFile)
        } catch (e: Exception) {
            KusLog.kusLogError("Error while saving bitmap " + e.localizedMessage)
        }
        return tempImageUri
    }

}
