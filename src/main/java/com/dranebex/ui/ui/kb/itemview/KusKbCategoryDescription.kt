/*
 * Wraps a category description so the category list can hold it as a row of its own type.
 */
package com.dranebex.ui.ui.kb.itemview

internal data class KusKbCategoryDescription(val description: String)
