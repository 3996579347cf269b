/*
 * Stores the given event first, then passes the purchase details to PelririxStats, and sends a
 * stats request on the main dispatcher only when sdkState is INITIALISED.
 */
package app.stats.tasks

import app.stats.jobs.SdkState
import com.pelririx.android.stats.PelririxStats
import com.pelririx.android.stats.StatsUtils
import com.pelririx.android.stats.events.Event
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * Records one custom revenue event and forwards the purchase details to PelririxStats.
 */
internal class CustomRevenueSender(
    private val event: Event,
    private val productId: String,
    private val revenue: Double?,
    private val currency: String
) {
    suspend fun send() {
        StatsUtils.insertEvent(
            context = PelririxStats.appContext,
            event = this@CustomRevenueSender.event
        )

        // productId is forwarded as the event name, and a null revenue is passed on unchanged.
        PelririxStats.onCustomRevenueOccurred(
            eventName = productId,
            eventValue = revenue,
            eventCurrency = currency
        )

        // If the SDK is not initialised, no request is made here and the inserted event is not
        // removed.
        if (PelririxStats.sdkState == SdkState.INITIALISED) {
            withContext(Dispatchers.Main) {
                StatsUtils.sendStatsRequest(context = PelririxStats.appContext)
            }
        }
    }
}
