package com.dranebex.ui.ui.customviews

/** A row with no content. */
internal object KusBlankItem
