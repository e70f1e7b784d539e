/*
 * Optional layout settings for an ad's background color, forced skip, on-screen buttons and
 * progress bar, and every field defaults to null.
 */
package io.voodoo.adn.sdk.internal.domain.model

internal data class AdLayoutConfig(
    val backgroundColor: Int? = null,
    val forceSkip: Boolean? = null,
    val closeButton: CloseButtonConfig? = null,
    val skipButton: SkipButtonConfig? = null,
    val muteButton: AdButtonConfig? = null,
    val informationButton: AdButtonConfig? = null,
    val learnMoreButton: LearnMoreButtonConfig? = null,
    val progressbar: ProgressbarConfig? = null,
)
