/*
 * Holds the organization id and name that API key verification returns.
 */
package com.dranebex.core

data class DranebexAPIInfo(val orgId: String, val orgName: String)
