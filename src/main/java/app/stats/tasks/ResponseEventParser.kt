/*
 * Rebuilds each entry under stats.events in a server response as an Event, then hands the full
 * list to deleteEvents in one call, removing those events from local storage.
 */
package app.stats.tasks

import android.content.Context
import com.pelririx.android.stats.StatsUtils
import com.pelririx.android.stats.events.Event
import com.pelririx.android.stats.events.InternalEventKey
import com.pelririx.android.stats.logging.logd
import org.json.JSONObject

internal class ResponseEventParser(
    private val json: JSONObject,
    private val context: Context
) {
    suspend fun parse() {
        // This throws JSONException when stats or events is absent; there is no catch here, so the
        // caller receives it.
        val jsonEvents = json.getJSONObject("stats").getJSONArray("events")

        val events = mutableListOf<Event>().apply {
            for (i in 0 until jsonEvents.length()) {
                // An entry that is not a JSON object fails this cast with ClassCastException.
                val jsonEvent = jsonEvents.get(i) as JSONObject

                // When fromString returns null for the name, the event is treated as AD_VIEWED.
                val eventKey = InternalEventKey.fromString(
                    jsonEvent.getString("name")
                ) ?: InternalEventKey.AD_VIEWED

                // Only adunit is copied into optionalParams, serialised as a one-key JSON string
                // such as {"adunit":"x"}.
                val event = if (jsonEvent.has("adunit")) {
                    Event(
                        name = eventKey,
                        eventId = jsonEvent.getString("id"),
                        time = jsonEvent.getLong("time"),
                        cgid = jsonEvent.getString("cgid"),
                        optionalParams = JSONObject().put("adunit", jsonEvent.getString("adunit")).toString()
                    )
                } else {
                    Event(
                        name = eventKey,
                        eventId = jsonEvent.getString("id"),
                        time = jsonEvent.getLong("time"),
                        cgid = jsonEvent.getString("cgid")
                    )
                }

                add(event)
            }
        }

        logd { "onResponse: $events" }

        // An empty events array still calls deleteEvents, passing an empty list.
        StatsUtils.deleteEvents(context = context, events = events)
    }
}
