/*
 * Stores one event and reports its name for custom revenue handling. Only when the SDK state is
 * INITIALISED does it also send the stats request on the main thread; otherwise no request is sent
 * here.
 */
package app.stats.tasks

import app.stats.jobs.SdkState
import com.pelririx.android.stats.PelririxStats
import com.pelririx.android.stats.StatsUtils
import com.pelririx.android.stats.events.Event
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

internal class InsertEventCoroutine(private val event: Event, private val eventName: String) {

  suspend fun run() {
    StatsUtils.insertEvent(PelririxStats.appContext, event)

    PelririxStats.onCustomRevenueOccurred(eventName)

    // If the SDK is initialised, send the stats request to the server immediately.
    if (PelririxStats.sdkState == SdkState.INITIALISED) {
      withContext(Dispatchers.Main) {
        StatsUtils.sendStatsRequest(PelririxStats.appContext)
      }
    }
  }
}
