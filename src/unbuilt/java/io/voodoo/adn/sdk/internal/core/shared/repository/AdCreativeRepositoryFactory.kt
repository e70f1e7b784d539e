/*
 * Supplies the repository as a no-argument function value, built from the applicationContext() and
 * httpClientInstance() accessors, so callers need neither.
 */
package io.voodoo.adn.sdk.internal.core.shared.repository

import io.voodoo.adn.sdk.internal.core.shared.services.httpClientInstance
import io.voodoo.adn.sdk.internal.core.shared.utils.applicationContext

/**
 * Each invoke builds a new AdCreativeRepositoryImpl; nothing is cached here.
 */
internal object AdCreativeRepositoryFactory : () -> AdCreativeRepositoryImpl {
    override fun invoke(): AdCreativeRepositoryImpl = AdCreativeRepositoryImpl(
        applicationContext(),
        httpClientInstance()
    )
}
