package app.stats.jobs

import com.pelririx.android.stats.PelririxStats
import com.pelririx.android.stats.StatsUtils
import com.pelririx.android.stats.events.Event
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * Insert [event], report [revenueName] as custom revenue and, once the SDK is
 * initialised, continue on the main thread.
 */
internal suspend fun customRevenueTracker(event: Event, revenueName: String) {
    StatsUtils.insertEvent(PelririxStats.appContext, event)
    PelririxStats.onCustomRevenueOccurred(revenueName)
    // When not initialised, the event stays stored and the stats request is skipped.
    if (PelririxStats.sdkState == SdkState.INITIALISED) {
        withContext(Dispatchers.Main) {
            statsRequestSender()
        }
    }
}
