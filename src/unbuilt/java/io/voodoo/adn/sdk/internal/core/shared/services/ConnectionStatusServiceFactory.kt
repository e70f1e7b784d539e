/*
 * Serves as a no-argument function that builds the connection status service from
 * applicationContext(), so callers can hold it as a plain supplier.
 */
package io.voodoo.adn.sdk.internal.core.shared.services

import io.voodoo.adn.sdk.internal.core.shared.utils.applicationContext

/**
 * Each invoke returns a new instance bound to the application context.
 */
internal object ConnectionStatusServiceFactory : () -> ConnectionStatusServiceImpl {
    override fun invoke(): ConnectionStatusServiceImpl {
        return ConnectionStatusServiceImpl(
            applicationContext()
        )
    }
}
