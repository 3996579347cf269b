/*
 * Inserts a batch of events, then always sends a ContextStatsRequest for the same context on the
 * main thread, even for an empty list.
 */
package app.stats.tasks

import android.content.Context
import com.pelririx.android.stats.StatsUtils
import com.pelririx.android.stats.events.Event
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

internal class InsertEventsCoroutine(private val context: Context, private val events: List<Event>) {
  suspend fun run() {
    StatsUtils.insertEvents(context, events)
    withContext(Dispatchers.Main) { ContextStatsRequest(context).send() }
  }
}
