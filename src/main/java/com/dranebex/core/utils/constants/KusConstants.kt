/*
 * Groups constant keys, hosts, paths and sizes into nested objects, so callers reach them through
 * qualified names such as KusConstants.Network.CACHE_SIZE.
 */
package com.dranebex.core.utils.constants

object KusConstants {
    object Dranebex {
        const val ORG_NAME = "orgName"

        const val ORG_ID = "org"
    }

    object Network {
        const val PROD1_HOST_DOMAIN = "kustomerapp.com"

        /**
         * Cache related
         */
        const val CACHE_DIR_NAME = "kus_network_cache"
        /**
         * Evaluates to 10,485,760 bytes; the trailing L makes the whole product a Long.
         */
        const val CACHE_SIZE = 10 * 1024 * 1024L

        /**
         * Current Tracking Token network calls
         */
        const val CURRENT_TRACKING_TOKEN_ENDPOINT = "/c/v1/tracking/tokens/current"
        const val TRACKING_TOKEN_HEADER = "x-dranebex-tracking-token"
    }
}
