/*
 * Carries only a message; DranebexCore.init uses it to report rejected keys.
 */
package com.dranebex.core.exception

class KusApplicationException(message: String) : Exception(message)
