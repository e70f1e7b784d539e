/*
 * Builds the render settings that a creative controller reads, filling every missing layout value
 * from ad data with a fixed fallback. build() reads the layout config once and turns each optional
 * button setting into a renderer object. It groups those renderers into an AdViewRenderer and
 * wraps it with the playback flags and delays. The video controller reads forceSkip from here to
 * decide whether finished playback may close the ad without a click.
 */
package io.voodoo.adn.sdk.internal.core.shared.model

import io.voodoo.adn.sdk.internal.core.shared.constants.DEFAULT_BACKGROUND_COLOR
import io.voodoo.adn.sdk.internal.core.shared.constants.DEFAULT_BUTTON_COLOR
import io.voodoo.adn.sdk.internal.core.shared.constants.DEFAULT_CLOSE_DELAY_SECONDS
import io.voodoo.adn.sdk.internal.core.shared.constants.DEFAULT_PLAYER_PROGRESS_COLOR
import io.voodoo.adn.sdk.internal.core.shared.constants.DEFAULT_TEXT_BUTTON_BGD
import io.voodoo.adn.sdk.internal.core.shared.constants.DEFAULT_TEXT_BUTTON_COLOR
import io.voodoo.adn.sdk.internal.domain.model.AdButtonDelaySeconds
import io.voodoo.adn.sdk.internal.domain.model.AdButtonPosition
import io.voodoo.adn.sdk.internal.domain.model.AdButtonSize
import io.voodoo.adn.sdk.internal.domain.model.AdInfo
import io.voodoo.adn.sdk.open.AdnAdPlacement

/**
 * Every field has a default, so AdRenderConfig() works without ad data.
 */
internal class AdRenderConfig(
    val skipEnabled: Boolean = true,
    val skipDelaySeconds: Int = 5,
    val forceSkip: Boolean = false,
    val closeDelaySeconds: Int = DEFAULT_CLOSE_DELAY_SECONDS,
    val canMute: Boolean = true,
    val isMute: Boolean = false,
    val progressBarEnabled: Boolean = true,
    val ctaEnabled: Boolean = true,
    val render: AdViewRenderer = AdViewRenderer(),
) {

    companion object {

        /**
         * Each optional field falls back on its own. Example: a rewarded placement whose skip
         * button carries no delay gets DELAY_15.value as skipDelaySeconds.
         */
        fun build(data: AdInfo): AdRenderConfig {
            val layoutConfig = data.ad.layoutConfig
            val closeButton = layoutConfig.closeButton
            val skipButton = layoutConfig.skipButton
            val muteButton = layoutConfig.muteButton
            val informationButton = layoutConfig.informationButton
            val learnMoreButton = layoutConfig.learnMoreButton
            val progressBar = layoutConfig.progressbar
            // A null background color in the layout config falls back to DEFAULT_BACKGROUND_COLOR.
            val backgroundColor = layoutConfig.backgroundColor ?: DEFAULT_BACKGROUND_COLOR

            // Interstitials default to a 5-second skip delay. Every other placement defaults to 15
            // seconds.
            val defaultSkipTime = if (data.placement == AdnAdPlacement.INTERSTITIAL) {
                AdButtonDelaySeconds.DELAY_5
            } else {
                AdButtonDelaySeconds.DELAY_15
            }

            // A delay supplied in the skip button config overrides the placement default.
            val skipTime = (skipButton?.delay ?: defaultSkipTime).value
            // Unlike the skip delay, the close delay has one fallback, DELAY_5, for every
            // placement.
            val closeDelay = (closeButton?.delay ?: AdButtonDelaySeconds.DELAY_5).value
            // When absent, this is false, so the creative closes automatically when the video
            // finishes.
            val forceSkip = layoutConfig.forceSkip ?: false
            // A missing progress bar config disables the bar, although the constructor default for
            // progressBarEnabled is true, so AdRenderConfig() and build() differ here.
            val isProgressBarEnabled = progressBar?.enabled ?: false
            // The CTA is shown only when a learn-more button is present and enabled. A missing
            // button hides it.
            val isCTAEnabled = learnMoreButton?.enabled ?: false

            // The mute button is always built. It falls back to MEDIUM size at BOTTOM_LEFT, even
            // though canMute is forced to true below.
            val muteButtonRender = DefaultMuteButton(
                size = (muteButton?.size ?: AdButtonSize.MEDIUM).value,
                color = muteButton?.color ?: DEFAULT_BUTTON_COLOR,
                position = (muteButton?.position ?: AdButtonPosition.BOTTOM_LEFT).value,
            )

            val informationButtonRender = infoButtonFrom(informationButton)

            // The CTA renderer is built whether or not isCTAEnabled is true. Its fallback is
            // MEDIUM size at BOTTOM_RIGHT.
            val ctaButtonRender = DefaultCTAButton(
                size = (learnMoreButton?.size ?: AdButtonSize.MEDIUM).value,
                textColor = learnMoreButton?.textColor ?: DEFAULT_TEXT_BUTTON_COLOR,
                color = learnMoreButton?.color ?: DEFAULT_TEXT_BUTTON_BGD,
                position = (learnMoreButton?.position ?: AdButtonPosition.BOTTOM_RIGHT).value,
            )

            // Only the color goes into the renderer. Whether the bar is enabled is carried
            // separately in progressBarEnabled.
            val progressRender = DefaultPlayerProgressBar(
                color = progressBar?.color ?: DEFAULT_PLAYER_PROGRESS_COLOR,
            )

            // The raw, possibly null skip and close configs are passed on, while their delays were
            // already resolved above.
            val skipButtonRender = skipButtonFrom(skipButton)
            val closeButtonRender = closeButtonFrom(closeButton)
            // This local is an AdViewRenderer, not an AdRenderConfig. It becomes the render field
            // of the returned config.
            val renderConfig = AdViewRenderer(
                backgroundColor = backgroundColor,
                muteButton = muteButtonRender,
                closeButton = closeButtonRender,
                skipButton = skipButtonRender,
                ctaButton = ctaButtonRender,
                privacyButton = informationButtonRender,
                progressBar = progressRender,
            )

            // skipEnabled and canMute are always true, and isMute is always false, whatever the ad
            // data says.
            return AdRenderConfig(
                skipEnabled = true,
                skipDelaySeconds = skipTime,
                forceSkip = forceSkip,
                closeDelaySeconds = closeDelay,
                canMute = true,
                isMute = false,
                progressBarEnabled = isProgressBarEnabled,
                ctaEnabled = isCTAEnabled,
                render = renderConfig,
            )
        }
    }
}
