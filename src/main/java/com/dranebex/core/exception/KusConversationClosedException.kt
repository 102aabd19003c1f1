/*
 * An Exception subclass carrying only a message; callers distinguish it by type.
 */
package com.dranebex.core.exception

class KusConversationClosedException(message: String) : Exception(message)
