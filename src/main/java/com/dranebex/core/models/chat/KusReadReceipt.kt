package com.dranebex.core.models.chat

/**
 * Compile-time constant, so its value is inlined wherever it is used.
 */
const val READ = "read"
