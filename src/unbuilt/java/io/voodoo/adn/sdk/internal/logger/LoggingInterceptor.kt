/*
 * An OkHttp interceptor that times each call. When HttpLogger reports verbose mode, it records the
 * URL, method, start time, POST body, response code and duration as an HttpLogEvent. Logging runs
 * only after the downstream chain has returned a response. Any exception thrown while building or
 * sending the event is swallowed, so the response is always passed back unchanged.
 */
package io.voodoo.adn.sdk.internal.logger

import okhttp3.Interceptor
import okhttp3.Request
import okhttp3.Response
import okio.Buffer

internal class LoggingInterceptor : Interceptor {

    override fun intercept(chain: Interceptor.Chain): Response {
        val request = chain.request()
        // The time is taken before proceed, so the duration covers the rest of the chain,
        // including the network round trip.
        val startTime = System.currentTimeMillis()
        val response = chain.proceed(request)
        if (HttpLogger.isVerbose()) {
            logRequest(startTime, request, response)
        }
        return response
    }

    private fun logRequest(
        startTime: Long,
        request: Request,
        response: Response
    ) {
        try {
            val endTime = System.currentTimeMillis()
            val elapsedTime = endTime - startTime

            val body = extractBody(request)
            HttpLogger.log(
                HttpLogEvent(
                    url = request.url.toString(),
                    method = request.method,
                    startTime = startTime,
                    body = body,
                    responseCode = response.code,
                    duration = elapsedTime
                )
            )
        } catch (_: Throwable) {
            // Errors while logging are ignored
        }
    }

    private fun extractBody(request: Request): String? {
        return try {
            val body = request.body
            // The body is read only for POST with a non-null body. It is written into an okio
            // Buffer and decoded as UTF-8, and any failure yields a null body instead of aborting
            // the log.
            if (request.method == POST_REQUEST && body != null) {
                val buffer = Buffer()
                body.writeTo(buffer)
                buffer.readUtf8()
            } else {
                null
            }
        } catch (_: Throwable) {
            null
        }
    }

    private companion object {
        private const val POST_REQUEST = "POST"
    }
}
