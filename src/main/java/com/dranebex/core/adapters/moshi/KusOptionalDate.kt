/*
 * Moshi qualifier selecting the nullable Long date conversion for annotated fields.
 */
package com.dranebex.core.adapters.moshi

import com.squareup.moshi.JsonQualifier
import kotlin.annotation.AnnotationRetention.RUNTIME

@Retention(RUNTIME)
@JsonQualifier
internal annotation class KusOptionalDate
