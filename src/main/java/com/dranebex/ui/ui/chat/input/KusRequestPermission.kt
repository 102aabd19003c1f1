/*
 * Pairs a permission name with the request code that identifies its answer.
 */
package com.dranebex.ui.ui.chat.input

internal data class KusRequestPermission(val permission: String, val requestCode: Int)
