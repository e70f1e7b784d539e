/*
 * Helpers for building requests: random UUID strings, a per-request timeout setter, and
 * JSON-to-Base64 encoding.
 */
package io.voodoo.adn.sdk.internal.data.utils

import android.util.Base64
import io.ktor.client.plugins.timeout
import io.ktor.client.request.HttpRequestBuilder
import org.json.JSONObject
import java.util.UUID
import kotlin.text.Charsets

internal fun randomUUID(): String = UUID.randomUUID().toString()

internal fun HttpRequestBuilder.requestTimeoutMillis(millis: Long) {
    timeout { requestTimeoutMillis = millis }
}

internal fun JSONObject.toBase64(): String {
    // Serializes to UTF-8 bytes, and NO_WRAP keeps the Base64 output free of line breaks.
    return Base64.encodeToString(this.toString().toByteArray(Charsets.UTF_8), Base64.NO_WRAP)
}
