/*
 * Lists ad formats with a string key each; WEB_STREAM's key is CUSTOM, not its name.
 */
package io.voodoo.adn.sdk.internal.core.shared.model

enum class AdType(val key: String) {
    VAST("VAST"),
    COMPOSITE("COMPOSITE"),
    WEB_STREAM("CUSTOM"),
}
