package com.dranebex.core.adapters.moshi

import com.squareup.moshi.JsonQualifier
import kotlin.annotation.AnnotationRetention.RUNTIME

/**
 * JSON qualifier for conversation preview values.
 */
@Retention(RUNTIME)
@JsonQualifier
internal annotation class KusConvoPreview
