/*
 * Optional feature settings for an ad, and every field defaults to null when unset.
 */
package io.voodoo.adn.sdk.internal.domain.model

internal data class AdFeatureConfig(
    val assetLoadingStrategy: AssetLoadingStrategy? = null,
    val redirectionStrategy: WebRedirectionStrategy? = null,
    val minTimeBetweenRedirections: TimeBetweenRedirection? = null,
)
