/*
 * Log message for a missing-package error while reading apid, with fixed fallback text.
 */
package app.stats.storage

import android.content.pm.PackageManager

class ApidNameNotFoundMessage(val exception: PackageManager.NameNotFoundException) : () -> String {
    override fun invoke(): String {
        return exception.message ?: "appId get: NameNotFoundException"
    }
}
