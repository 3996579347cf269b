/*
 * Formats a log line with only the event name; the pair's bundle is unused.
 */
package app.stats.jobs

import android.os.Bundle

class FirebaseEventMessage(private val event: Pair<String, Bundle?>) : () -> String {
    override fun invoke() =
        "firebase event (early): ${event.first}"
}
