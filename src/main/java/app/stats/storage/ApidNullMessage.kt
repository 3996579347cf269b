/*
 * Log message for a null failure while reading apid from the manifest.
 */
package app.stats.storage

class ApidNullMessage(val exception: NullPointerException) : () -> String {
    override fun invoke(): String {
        return exception.message ?: "appId get: NullPointerException"
    }
}
