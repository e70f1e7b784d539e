/*
 * Builds and holds the controllers for one VAST ad: a linear controller every time build runs, and
 * a companion controller only when the ad model has a companion. Callers get them through main and
 * secondary, which return null until build has run and again after destroy. destroy releases both
 * controllers and clears the references.
 */
package io.voodoo.adn.sdk.internal.core.ad.vast.render

import io.voodoo.adn.sdk.internal.core.ad.vast.render.companion.CompanionController
import io.voodoo.adn.sdk.internal.core.ad.vast.render.companion.CompanionControllerImpl
import io.voodoo.adn.sdk.internal.core.ad.vast.render.linear.LinearController
import io.voodoo.adn.sdk.internal.core.ad.vast.render.linear.LinearControllerImpl
import io.voodoo.adn.sdk.internal.core.ad.vast.render.model.VastAdModel
import io.voodoo.adn.sdk.internal.core.shared.model.AdRenderConfig
import io.voodoo.adn.sdk.internal.core.shared.model.Destroyable
import io.voodoo.adn.sdk.internal.core.shared.services.ExternalLinkHandler
import io.voodoo.adn.sdk.internal.domain.model.AdFeatureConfig

internal class VastAdCreativeControllers : Destroyable {

    private var companionController: CompanionController? = null
    private var linearController: LinearController? = null

    fun build(
        ad: VastAdModel,
        renderConfig: AdRenderConfig,
        featureConfig: AdFeatureConfig,
        externalLinkHandler: ExternalLinkHandler
    ) {
        // Each call replaces the linear controller. The companion controller is assigned only when
        // ad.companion is non-null, so a later build without a companion leaves any earlier
        // companion controller in place.
        linearController = LinearControllerImpl(ad.linear, renderConfig, externalLinkHandler)
        ad.companion?.let { companion ->
            companionController = CompanionControllerImpl(
                companion,
                renderConfig,
                featureConfig,
                externalLinkHandler
            )
        }
    }

    override fun destroy() {
        // Any exception from a controller's destroy is swallowed here. The steps after the
        // throwing call in this block then do not run.
        runCatching {
            linearController?.destroy()
            companionController?.destroy()
            linearController = null
            companionController = null
        }
    }

    /**
     * Null before build and after destroy.
     */
    fun main(): LinearController? = linearController

    fun secondary(): CompanionController? = companionController

}
