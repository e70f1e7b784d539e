/*
 * Default colors, button text size, close delay, and dp-based button sizes and margins;
 * AdViewRenderer takes its background color from here.
 */
package io.voodoo.adn.sdk.internal.core.shared.constants

import io.voodoo.adn.sdk.internal.core.shared.model.ViewMargins
import io.voodoo.adn.sdk.internal.core.shared.model.ViewSize
import io.voodoo.adn.sdk.internal.core.shared.ui.dp

const val DEFAULT_BACKGROUND_COLOR = -15987700

/**
 * Written above Int.MAX_VALUE, so Kotlin types this constant as Long, while the other colors are
 * Int.
 */
const val DEFAULT_COUNTDOWN_PROGRESS_COLOR = 4286874756

const val DEFAULT_PLAYER_PROGRESS_COLOR = -15173646

const val DEFAULT_BUTTON_TEXT_SIZE = 20

const val DEFAULT_BUTTON_COLOR = -1

const val DEFAULT_TEXT_BUTTON_BGD = -1

const val DEFAULT_CLOSE_DELAY_SECONDS = 5

const val DEFAULT_TEXT_BUTTON_COLOR = -16777216

/**
 * ViewSize objects cannot be compile-time constants, so these are val, not const.
 */
val DEFAULT_BUTTON_SIZE = ViewSize(24.dp, 24.dp)

val DEFAULT_COUNTDOWN_BUTTON_SIZE = ViewSize(28.dp, 28.dp)

val DEFAULT_BUTTON_MARGINS = ViewMargins(10.dp, 30.dp, 10.dp, 36.dp)

val DEFAULT_CTA_BUTTON_MARGINS = ViewMargins(10.dp, 30.dp, 12.dp, 28.dp)
