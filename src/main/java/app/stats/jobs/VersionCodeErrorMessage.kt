package app.stats.jobs

import android.content.pm.PackageManager

/** Log message for a failed version-code lookup. */
internal class VersionCodeErrorMessage(
    private val exception: PackageManager.NameNotFoundException
) : () -> String {
    /**
     * Falls back to fixed text when the exception carries no message.
     */
    override fun invoke() =
        exception.message ?: "getVersionCode: PackageManager.NameNotFoundException"
}
