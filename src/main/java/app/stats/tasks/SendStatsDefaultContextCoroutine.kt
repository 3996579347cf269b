/*
 * Sends a stats request with the stored app context, so callers need no Context.
 */
package app.stats.tasks

import com.pelririx.android.stats.PelririxStats
import com.pelririx.android.stats.StatsUtils

internal class SendStatsDefaultContextCoroutine {

  suspend fun run() {
    StatsUtils.sendStatsRequest(PelririxStats.appContext)
  }
}
