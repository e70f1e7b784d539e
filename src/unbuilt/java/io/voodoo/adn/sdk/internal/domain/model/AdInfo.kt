package io.voodoo.adn.sdk.internal.domain.model

import io.voodoo.adn.sdk.open.AdnAdPlacement

/**
 * A wrapper object that combines the requested placement with the data contained in the
 * received advertisement.
 *
 * @property placement The placement used to request the ad.
 * @property ad The advertisement data.
 * @property extras Extra data attached to the ad.
 */
internal data class AdInfo(
    val placement: AdnAdPlacement,
    val ad: AdData,
    val extras: ExtraData,
) {
    /**
     * These accessors read straight through to the wrapped AdData; nothing is cached here.
     */
    fun content(): String = ad.adm
    fun featureConfig(): AdFeatureConfig = ad.featureConfig
    fun layoutConfig(): AdLayoutConfig = ad.layoutConfig
    /**
     * Null when the ad has no orientation, otherwise the orientation's integer value.
     */
    fun orientation(): Int? = ad.orientation?.value
}
