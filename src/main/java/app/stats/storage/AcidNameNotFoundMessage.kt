/*
 * Log message for a missing-package error while reading acid, with fixed fallback text.
 */
package app.stats.storage

import android.content.pm.PackageManager

class AcidNameNotFoundMessage(val exception: PackageManager.NameNotFoundException) : () -> String {
    override fun invoke(): String {
        return exception.message ?: "accountId get: NameNotFoundException"
    }
}
