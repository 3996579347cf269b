/*
 * Sends a stats request using the Context passed in at construction.
 */
package app.stats.tasks

import android.content.Context
import com.pelririx.android.stats.StatsUtils

internal class SendStatsRequestCoroutine(private val context: Context) {

  suspend fun run() {
    StatsUtils.sendStatsRequest(context)
  }
}
