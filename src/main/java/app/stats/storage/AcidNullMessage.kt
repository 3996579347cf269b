/*
 * Log message for a null failure while reading acid from the manifest.
 */
package app.stats.storage

class AcidNullMessage(val exception: NullPointerException) : () -> String {
    override fun invoke(): String {
        return exception.message ?: "accountId get: NullPointerException"
    }
}
