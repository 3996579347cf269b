package app.stats.tasks

import android.content.Context
import com.pelririx.android.stats.StatsUtils

/**
 * Sends the stats request for the given context.
 */
internal class SendStatsRequestTask(private val context: Context) {
  /**
   * Not suspending, so the caller's thread does the work.
   */
  fun run() {
    StatsUtils.sendStatsRequest(context)
  }
}
