package io.voodoo.adn.sdk.internal.core.shared.services

import io.ktor.client.plugins.timeout
import io.ktor.client.request.HttpRequestBuilder

// Extension function to configure the request timeout
internal fun HttpRequestBuilder.requestTimeoutMillis(millis: Long) = timeout {
    // Sets only the whole-request timeout; connect and socket timeouts are unchanged.
    requestTimeoutMillis = millis
}
