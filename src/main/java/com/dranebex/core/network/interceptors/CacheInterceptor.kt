package com.dranebex.core.network.interceptors

internal const val CACHE_CONTROL_HEADER = "Cache-Control"
/**
 * Zero max-age means cached responses are treated as stale at once.
 */
internal const val MAX_AGE_SECONDS = 0
internal const val PRAGMA_HEADER = "Pragma"
