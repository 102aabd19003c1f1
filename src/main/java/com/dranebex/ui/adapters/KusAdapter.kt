package com.dranebex.ui.adapters

import androidx.recyclerview.widget.RecyclerView

/**
 * Binders are stored erased to Any so one map can hold every item type.
 */
typealias KusItemBinder = KusItemView<Any, RecyclerView.ViewHolder>

typealias KusItemClass = Class<out Any>
