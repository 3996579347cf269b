/*
 * Formats a log line with the event name and the separately passed bundle, ignoring the pair's own
 * bundle.
 */
package app.stats.jobs

import android.os.Bundle

class FirebaseEventBundleMessage(
    private val event: Pair<String, Bundle?>,
    private val bundle: Bundle
) : () -> String {
    override fun invoke() =
        "firebase event (early): ${event.first} with bundle: $bundle"
}
