/*
 * Reads the app's version name and package name from its Context.
 */
package io.voodoo.adn.sdk.internal.domain.model

import android.content.Context

internal class AppInfoImpl(val context: Context) : AppInfo {
    override val appVersion: String = try {
        // A failed lookup or a null versionName falls back to an empty string.
        context.packageManager.getPackageInfo(context.packageName, 0).versionName!!
    } catch (e: Exception) {
        ""
    }
    override val appBundleId: String = context.packageName
}
