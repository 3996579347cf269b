/*
 * Writes an event's core fields into a JsonBuilder, with the time both raw and formatted.
 */
package app.stats.core

import com.pelririx.android.stats.events.Event
import app.stats.JsonBuilder

class EventBaseFieldsWriter(private val event: Event) : (JsonBuilder) -> Unit {

    override fun invoke(json: JsonBuilder) {
        with(json) {
            put("name", event.name.printableName)
            put("id", event.eventId)
            // The "id" key carries eventId, while "sequence" carries the event's id.
            put("sequence", event.id)
            put("time", event.time.toString())
            put("time-pretty", event.getPrettyTime(event.time))
            put("cgid", event.cgid)
        }
    }
}
