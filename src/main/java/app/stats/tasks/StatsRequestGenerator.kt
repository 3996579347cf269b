package app.stats.tasks

import android.content.Context
import com.pelririx.android.stats.StatsUtils
import com.pelririx.android.stats.logging.logd
import app.stats.StatsPayloads
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * Turns the stored events into JSON and hands them on for sending; with no stored events, sending is switched off.
 */
internal class StatsRequestGenerator(private val context: Context) {
  suspend fun run() {
    val events = StatsUtils.getEvents(context)
    val statsRequest = events.map { it.asJson() }
    // Each stored event yields one JSON entry, so an empty list means the store held no events.
    if (statsRequest.isNotEmpty()) {
      // The sender is created on the main thread.
      withContext(Dispatchers.Main) { 
        StatsListSender(context, ArrayList(statsRequest)).send()
      }
    } else {
      // Sending is switched off here, so no empty request goes out; whatever turns it back on is
      // outside this task.
      StatsPayloads.enabled = false
      logd { emptyDbMessage }
    }
  }

  private val emptyDbMessage: String
    get() = "generateStatsRequest: Not sending stats as DB is empty"
}
