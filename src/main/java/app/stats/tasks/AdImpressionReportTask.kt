/*
 * Reports an ad impression: run() triggers a stats request only when the SDK state is INITIALISED,
 * then, if sendFirebase is true, sends one Firebase event for each relevant impression key. Every
 * event carries the same fields, read from the provider.
 */
package app.stats.tasks

import app.stats.jobs.SdkState
import android.os.Bundle
import com.pelririx.android.stats.PelririxStats
import com.pelririx.android.stats.StatsUtils
import com.pelririx.android.stats.ads.AdImpressionProvider

/**
 * Sends the stats request once the SDK is initialised and, if asked to, reports the ad impression
 * to Firebase under each relevant key.
 */
internal class AdImpressionReportTask(
  private val sendFirebase: Boolean,
  private val provider: AdImpressionProvider,
) {
  fun run() {
    if (PelririxStats.sdkState == SdkState.INITIALISED) {
      StatsUtils.sendStatsRequest(PelririxStats.appContext)
    }
    // This check does not depend on the SDK state, so Firebase events go out even before
    // initialisation.
    if (sendFirebase) {
      val relevantKeys = StatsUtils.getRelevantAdImpressionEvents()
      for (key in relevantKeys) {
        // A fresh Bundle is built for each key, with identical contents.
        PelririxStats.sendFirebaseEvent(key.key, Bundle().apply {
          putString("ad_platform", provider.adPlatform)
          putString("ad_source", provider.adSource)
          putString("ad_format", provider.adFormat.name)
          putString("ad_unit_name", provider.adUnitId)
          putDouble("value", provider.value)
          putString("precision", provider.precision)
          putDouble("av_revenue", provider.value)
          putString("av_currency", provider.currency)
          putString("currency", provider.currency)
          putString("pelririx_source", "stats_sdk")
          putString("pelririx_version", "1.2.1.216-SNAPSHOT")
        })
      }
    }
  }
}
