/*
 * Writes the same core event fields as EventBaseFieldsWriter, plus the optional parameters as a
 * nested JSON object.
 */
package app.stats.core

import com.pelririx.android.stats.events.Event
import app.stats.JsonBuilder
import org.json.JSONObject

class EventFieldsWriter(private val event: Event) : (JsonBuilder) -> Unit {

    override fun invoke(json: JsonBuilder) {
        with(json) {
            put("name", event.name.printableName)
            put("id", event.eventId)
            put("sequence", event.id)
            put("time", event.time.toString())
            put("time-pretty", event.getPrettyTime(event.time))
            put("cgid", event.cgid)
            // When optionalParams is null, null is passed for this key. Otherwise the value is
            // wrapped in a JSONObject.
            put("optional-params", event.optionalParams?.let { JSONObject(it) })
        }
    }
}
