/*
 * Moshi qualifier for Long fields holding ISO-8601 dates as epoch milliseconds.
 */
package com.dranebex.core.adapters.moshi

import com.squareup.moshi.JsonQualifier
import kotlin.annotation.AnnotationRetention.RUNTIME

@Retention(RUNTIME)
@JsonQualifier
internal annotation class KusDate
