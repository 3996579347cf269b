package app.stats.jobs

import kotlin.jvm.internal.Ref

internal class FirebaseEventLogMessage(
    private val eventName: String,
    private val bundleRef: Ref.ObjectRef<*>
) : () -> String {
    /**
     * Reads bundleRef.element when invoked, so it shows the bundle as it is then.
     */
    fun describe(): String = "firebase event: $eventName with bundle: ${bundleRef.element}"

    override fun invoke(): String = describe()
}
