/*
 * Lazily yields the NameNotFoundException message, or fixed fallback text when the message is
 * null.
 */
package app.stats.jobs

import android.content.pm.PackageManager

class VersionNameErrorMessage(private val exception: PackageManager.NameNotFoundException) :
    () -> String {
    override fun invoke() =
        exception.message ?: "getVersionName: PackageManager.NameNotFoundException"
}
