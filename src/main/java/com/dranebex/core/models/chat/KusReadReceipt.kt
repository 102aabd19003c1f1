/*
 * A read-receipt event whose type defaults to READ when none is given.
 */
package com.dranebex.core.models.chat

import com.squareup.moshi.JsonClass

const val READ = "read"

@JsonClass(generateAdapter = true)
data class KusReadReceipt(val eventType: String = READ)
