/*
 * Asset loading strategies, each carrying a string key: main first or in parallel.
 */
package io.voodoo.adn.sdk.internal.domain.model

internal enum class AssetLoadingStrategy(val key: String) {
    MAIN_FIRST("0"),
    IN_PARALLEL("1") ,
}
