/*
 * Persists one ad-view event locally before any network step, so the insert happens even when the
 * SDK is not yet initialised and no request is sent from here.
 */
package app.stats.tasks

import app.stats.jobs.SdkState
import com.pelririx.android.stats.PelririxStats
import com.pelririx.android.stats.StatsUtils
import com.pelririx.android.stats.events.Event
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

internal class AdViewedSender(
    private val event: Event
) {
    /**
     * Stores the ad-view event, notifies PelririxStats, then uploads only once the SDK is
     * initialised.
     */
    suspend fun send() {
        StatsUtils.insertEvent(
            context = PelririxStats.appContext,
            event = this@AdViewedSender.event
        )

        PelririxStats.onAdViewed()

        if (PelririxStats.sdkState == SdkState.INITIALISED) {
            // Only the stats request is switched to the main dispatcher; the insert and the
            // callback run on the caller's dispatcher.
            withContext(Dispatchers.Main) {
                StatsUtils.sendStatsRequest(context = PelririxStats.appContext)
            }
        }
    }
}
