/*
 * Records an ad impression from an AdImpressionProvider. It stores a stats event whose key depends
 * on whether the provider is valid, and asks for a stats upload once the SDK is initialised. Only
 * for a valid impression does it also send one Firebase event per name returned by
 * StatsUtils.getRelevantAdImpressionEvents. The stored event and each Firebase bundle carry the
 * same provider fields plus fixed source and version tags.
 */
package app.stats.jobs

import android.os.Bundle
import com.pelririx.android.stats.PelririxStats
import com.pelririx.android.stats.StatsUtils
import com.pelririx.android.stats.ads.AdImpressionProvider
import com.pelririx.android.stats.events.InternalEventKey
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

internal class AdImpressionEventSender(
    private val provider: AdImpressionProvider
) {
    suspend fun send() {
        // isValid is read once, so the event key and the Firebase step below use the same answer.
        val isValid = provider.isValid()

        val key = if(isValid) InternalEventKey.AD_IMPRESSION
        else InternalEventKey.AD_IMPRESSION_ERROR

        val event = StatsUtils.makeEvent(key, hashMapOf(
                "ad_platform" to provider.adPlatform,
                "ad_source" to provider.adSource,
                "ad_format" to provider.adFormat.name,
                "ad_unit_name" to provider.adUnitId,
                "value" to provider.value,
                "precision" to provider.precision,
                "currency" to provider.currency,
                "pelririx_source" to "stats_sdk",
                "pelririx_version" to "1.2"
        ))

        // The event is stored before the upload request, and an invalid impression is still stored
        // under the error key.
        StatsUtils.insertEvent(PelririxStats.appContext, event)

        // The upload request and every Firebase call run on the main dispatcher; the caller
        // resumes on its own context afterwards.
        withContext(Dispatchers.Main) {
            if (PelririxStats.sdkState == SdkState.INITIALISED) {
                StatsUtils.sendStatsRequest(PelririxStats.appContext)
            }

            if(isValid) {
                StatsUtils.getRelevantAdImpressionEvents().forEach { firebaseKey ->
                    val firebaseEventName = firebaseKey.key

                    val bundle = Bundle().apply {
                        putString("ad_platform", provider.adPlatform)
                        putString("ad_source", provider.adSource)
                        putString("ad_format", provider.adFormat.name)
                        putString("ad_unit_name", provider.adUnitId)
                        putDouble("value", provider.value)
                        putString("precision", provider.precision)
                        // value and currency are also sent as av_revenue and av_currency, so each
                        // Firebase bundle holds them twice.
                        putDouble("av_revenue", provider.value)
                        putString("av_currency", provider.currency)
                        putString("currency", provider.currency)

                        // add pelririx specific values
                        putString("pelririx_source", "stats_sdk")
                        putString("pelririx_version", "1.2")
                    }

                    PelririxStats.sendFirebaseEvent(firebaseEventName, bundle)
                }
            }
        }
    }
}
