/*
 * Defines the callback for clicks on a knowledge base category item.
 */
package com.dranebex.ui.ui.kb.itemview

import com.dranebex.core.models.kb.KusKbCategory

internal interface KbCategoryItemListener {

    fun onClick(category: KusKbCategory)
}
