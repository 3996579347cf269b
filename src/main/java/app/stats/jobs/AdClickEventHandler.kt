package app.stats.jobs

import com.pelririx.android.stats.PelririxStats
import com.pelririx.android.stats.StatsUtils
import com.pelririx.android.stats.events.Event
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

internal suspend fun adClickEventHandler(event: Event) {
    // The event is stored and the click counted before initialisation; only the stats request waits
    // for INITIALISED.
    StatsUtils.insertEvent(PelririxStats.appContext, event)
    PelririxStats.onAdClicked()
    if (PelririxStats.sdkState == SdkState.INITIALISED) {
        withContext(Dispatchers.Main) {
            statsRequestSender()
        }
    }
}
