package app.stats.jobs

/**
 * Lazy log message with only the event name, not its parameters.
 */
class FirebaseEventMessage(private val event: Pair<String, Map<String, Any>>) : () -> String {
    override fun invoke() =
        "firebase event (early): ${event.first}"
}
