/*
 * Builds, when invoked, a log line naming one Firebase event.
 */
package app.stats.jobs

internal class FirebaseEventLog(
    private val eventName: String
) : () -> String {
    override fun invoke() = "firebase event: $eventName"
}
