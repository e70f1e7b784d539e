/*
 * A no-argument function value that builds the user agent service from applicationContext(),
 * letting callers hold it as a plain supplier.
 */
package io.voodoo.adn.sdk.internal.core.shared.services

import io.voodoo.adn.sdk.internal.core.shared.utils.applicationContext

/**
 * Each invoke creates a fresh service tied to the application context.
 */
internal object UserAgentServiceFactory : () -> WebBrowserUserAgentService {
    override fun invoke(): WebBrowserUserAgentService {
        return WebBrowserUserAgentService(
            applicationContext()
        )
    }
}
