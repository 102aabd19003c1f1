/*
 * Sealed root for conversation preview variants; it declares no members itself.
 */
package com.dranebex.core.models.chat

sealed class KusConversationPreview
