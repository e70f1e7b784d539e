/*
 * Bundles an ad view's background color with the renders for its buttons and progress bar, each
 * defaulting to a Default instance; the class is open, so subclasses may supply other values.
 */
package io.voodoo.adn.sdk.internal.core.shared.model

import io.voodoo.adn.sdk.internal.core.shared.constants.DEFAULT_BACKGROUND_COLOR

internal open class AdViewRenderer(
    val backgroundColor: Int = DEFAULT_BACKGROUND_COLOR,
    val muteButton: IconButtonRender = DefaultMuteButton(),
    val closeButton: CountdownButtonRender = DefaultCloseButton(),
    val skipButton: CountdownButtonRender = DefaultSkipButton(),
    val ctaButton: TextButtonRender = DefaultCTAButton(),
    val privacyButton: IconButtonRender = DefaultPrivacyButton(),
    val progressBar: ProgressbarRender = DefaultPlayerProgressBar(),
)
