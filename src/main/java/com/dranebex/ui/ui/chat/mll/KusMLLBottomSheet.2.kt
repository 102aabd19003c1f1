package com.dranebex.ui.ui.chat.mll

/**
 * Key under which a chosen MLL option is passed back from the bottom sheet.
 */
internal const val MLL_SELECTION = "mllSelection"
