package com.dranebex.ui.ui.chat.input

import kotlin.math.pow

private const val REQUEST_TAKE_PHOTO = 1122

private const val DOCUMENT_INTENT = 1123

private const val REQUEST_CAMERA_PERMISSION = 1133

private const val REQUEST_DOCUMENT_PERMISSION = 1134

/**
 * 9.5 × 10^6, i.e. 9,500,000 in decimal units, not 9.5 × 1024 × 1024.
 */
private val MAX_ATTACHMENT_SIZE = (10.0.pow(6) * 9.5)
