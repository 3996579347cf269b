package app.stats.jobs

import android.os.Bundle

internal class FirebaseEventLogMessage(
    private val eventName: String,
    private val bundle: Bundle
) : () -> String {
    /**
     * Reads the bundle when invoked, so it shows the bundle as it is then.
     */
    fun describe(): String = "firebase event: $eventName with bundle: $bundle"

    override fun invoke(): String = describe()
}
