/*
 * Builds, when invoked, a log line with the dispatched event's printable name.
 */
package app.stats.jobs

import com.pelririx.android.stats.events.Event

private class DispatchedEventLog(
    private val event: Event
) : () -> String {
    override fun invoke() = "dispatchedInternalEvent: ${event.name.printableName}"
}
