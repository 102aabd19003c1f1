package com.dranebex.core.utils.extensions

import android.util.Base64
import org.json.JSONObject

internal fun String.jsonFromBase64EncodedJsonString(): JSONObject {

    // JWT segments are base64url, usually without trailing '=' padding; malformed Base64 throws
    // IllegalArgumentException.
    val decoded = Base64.decode(this, Base64.URL_SAFE or Base64.NO_PADDING)
    val decodedString = String(decoded, Charsets.UTF_8)
    return JSONObject(decodedString)
}
