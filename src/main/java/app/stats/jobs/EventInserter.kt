/*
 * Holds a context and an event so that a later insert() call stores that event through StatsUtils.
 */
package app.stats.jobs

import android.content.Context
import com.pelririx.android.stats.StatsUtils
import com.pelririx.android.stats.events.Event

private class EventInserter(
    private val context: Context,
    private val event: Event
) {
    suspend fun insert() {
        StatsUtils.insertEvent(context, event)
    }
}
