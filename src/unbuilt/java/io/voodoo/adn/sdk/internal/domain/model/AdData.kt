package io.voodoo.adn.sdk.internal.domain.model

import io.voodoo.adn.sdk.internal.core.shared.model.AdType

/**
 * Represents all data about an advertisement to be displayed.
 *
 * @property adm The markup content of the ad.
 * @property adType The type of the ad.
 * @property layoutConfig Configuration for the ad's interactive elements (e.g., skip button).
 * @property featureConfig Configuration for SDK features like asset loading strategy.
 * @property orientation The orientation for the ad, if any.
 */
internal data class AdData(
    val adm: String,
    val adType: AdType,
    val layoutConfig: AdLayoutConfig,
    val featureConfig: AdFeatureConfig,
    val orientation: AdOrientation?,
)
