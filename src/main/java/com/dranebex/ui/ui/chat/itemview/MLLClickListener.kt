/*
 * Callback that receives the KusMLLChild option a user tapped in the list.
 */
package com.dranebex.ui.ui.chat.itemview

import com.dranebex.core.models.chat.KusMLLChild

internal interface MLLClickListener {
    fun mllClicked(data: KusMLLChild)
}
