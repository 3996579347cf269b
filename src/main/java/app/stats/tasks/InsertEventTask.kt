/*
 * Stores one event: run() passes the held context and event straight to StatsUtils.insertEvent.
 */
package app.stats.tasks

import android.content.Context
import com.pelririx.android.stats.StatsUtils
import com.pelririx.android.stats.events.Event

/**
 * Stores a single event.
 */
internal class InsertEventTask(
  private val context: Context,
  private val event: Event,
) {
  suspend fun run() {
    StatsUtils.insertEvent(context, event)
  }
}
