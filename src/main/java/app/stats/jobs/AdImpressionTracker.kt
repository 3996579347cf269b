/*
 * Records one ad impression by storing an event with the provider's ad fields, then running a
 * report task on the main thread. The validity check chooses between the impression and
 * impression-error event keys.
 */
package app.stats.jobs

import app.stats.tasks.AdImpressionReportTask
import com.pelririx.android.stats.PelririxStats
import com.pelririx.android.stats.StatsUtils
import com.pelririx.android.stats.ads.AdImpressionProvider
import com.pelririx.android.stats.events.InternalEventKey
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * Build an `ad_impression` (or `ad_impression_error`) event from [provider],
 * persist it, then continue on the main thread.
 */
internal suspend fun adImpressionTracker(provider: AdImpressionProvider) {
    // Checked only once, so the stored event's key and the report task both use the same result.
    val valid = provider.isValid()

    val event = StatsUtils.makeEvent(
        if (valid) InternalEventKey.AD_IMPRESSION else InternalEventKey.AD_IMPRESSION_ERROR,
        hashMapOf(
            "ad_platform" to provider.adPlatform,
            "ad_source" to provider.adSource,
            "ad_format" to provider.adFormat.name,
            "ad_unit_name" to provider.adUnitId,
            "value" to provider.value,
            "precision" to provider.precision,
            "currency" to provider.currency,
            "pelririx_source" to "stats_sdk",
            "pelririx_version" to "1.2"
        )
    )
    // Runs on the caller's dispatcher and finishes before the main-thread switch, so the event is
    // stored before the report task starts.
    StatsUtils.insertEvent(PelririxStats.appContext, event)

    withContext(Dispatchers.Main) {
        AdImpressionReportTask(valid, provider).run()
    }
}
