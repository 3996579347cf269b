package app.stats.jobs

import com.pelririx.android.stats.events.Event

/** Log message for an inserted event. */
internal class InsertEventMessage(private val event: Event) : () -> String {
    /**
     * The event details come from Event's string form.
     */
    override fun invoke() = "insertEvent: $event"
}
