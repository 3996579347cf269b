/*
 * Records an ad impression as a local stats event and then hands it to a report task on the main
 * thread. The provider supplies both the event's parameters and its validity. An invalid provider
 * is still recorded, just under an error key. The event is inserted before the report task runs.
 */
package app.stats.tasks

import com.pelririx.android.stats.PelririxStats
import com.pelririx.android.stats.StatsUtils
import com.pelririx.android.stats.ads.AdImpressionProvider
import com.pelririx.android.stats.events.InternalEventKey
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

internal class AdImpressionSender(private val provider: AdImpressionProvider) {

    suspend fun send() {
        val valid = provider.isValid()
        // Both keys get the same parameter map, so an invalid impression keeps all its details and
        // differs only by key.
        val eventKey = if (valid) InternalEventKey.AD_IMPRESSION else InternalEventKey.AD_IMPRESSION_ERROR
        val map = hashMapOf(
            Pair("ad_platform", provider.adPlatform),
            Pair("ad_source", provider.adSource),
            Pair("ad_format", provider.adFormat.name),
            Pair("ad_unit_name", provider.adUnitId),
            Pair("value", provider.value),
            Pair("precision", provider.precision),
            Pair("currency", provider.currency),
            Pair("pelririx_source", "stats_sdk"),
            Pair("pelririx_version", "1.2.1.216-SNAPSHOT")
        )
        val event = StatsUtils.makeEvent(eventKey, map)
        StatsUtils.insertEvent(PelririxStats.appContext, event)
        // The insert above finishes first, on the caller's dispatcher; only the report task
        // switches to Main.
        withContext(Dispatchers.Main) {
            AdImpressionReportTask(valid, provider).run()
        }
    }
}
