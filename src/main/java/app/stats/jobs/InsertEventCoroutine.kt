/*
 * Stores an event, reports its name as custom revenue, and starts a stats send if the SDK is
 * initialised.
 */
package app.stats.jobs

import com.pelririx.android.stats.PelririxStats
import com.pelririx.android.stats.StatsUtils
import com.pelririx.android.stats.events.Event
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

suspend fun insertEventCoroutine(event: Event, eventName: String) {
    StatsUtils.insertEvent(PelririxStats.appContext, event)
    PelririxStats.onCustomRevenueOccurred(eventName)
    // Before initialisation the event only stays stored, with no send started.
    if (PelririxStats.sdkState == SdkState.INITIALISED)
        withContext(Dispatchers.Main) { statsRequestSender() }
}
