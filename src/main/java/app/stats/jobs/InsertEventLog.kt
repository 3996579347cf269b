package app.stats.jobs

import com.pelririx.android.stats.events.Event

private class InsertEventLog(
    private val event: Event
) : () -> String {
    /**
     * Uses the event's own toString, built only when invoked.
     */
    override fun invoke() = "insertEvent: $event"
}
