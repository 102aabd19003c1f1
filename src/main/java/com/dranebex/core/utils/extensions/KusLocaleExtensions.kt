package com.dranebex.core.utils.extensions

import java.util.Locale

/**
 * 1. If the `Locale` has a country, the result is the lowercased language, followed by `_`,
 * followed by the lowercased country code, e.g. "en_us".
 * 2. If there's no country and the language is English, "en_us" is used.
 * 3. Otherwise the language is returned as is.
 */
internal fun Locale.formattedLanguage(): String =
    when {

        // If it has country
        country != "" -> {

            "${language.lowercase()}_${country.lowercase()}"
        }

        // No country
        language == "en" -> "en_us" // Will set country (English only)

        // No country, any other language
        else -> language
    }
