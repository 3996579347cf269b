/*
 * Wraps a purchase-update JSON payload in a PURCHASE_UPDATE event, together with the billing SDK
 * version and the stored billing country. It inserts that event, then requests an upload on the
 * main dispatcher once the SDK is initialised.
 */
package app.stats.tasks

import app.stats.jobs.SdkState
import com.pelririx.android.stats.PelririxStats
import com.pelririx.android.stats.StatsUtils
import com.pelririx.android.stats.events.InternalEventKey
import app.stats.JsonBuilder
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

internal class PurchaseUpdateEventSender(
    private val purchaseUpdate: JsonBuilder
) {
    suspend fun send() {
        // The country is read from the prefs key user_billing_country_code; a missing key and a
        // null value both become an empty string, so this entry is never null.
        val event = StatsUtils.makeEvent(
            eventName = InternalEventKey.PURCHASE_UPDATE,
            optionalParams = mapOf(
                StatsUtils.BILLING_SDK_VERSION_KEY to StatsUtils.BILLING_SDK_VERSION,
                StatsUtils.BILLING_SDK_COUNTRY_KEY to (StatsUtils.prefs(PelririxStats.appContext).prefs.getString(
                    "user_billing_country_code",
                    ""
                ) ?: ""),
                StatsUtils.BILLING_SDK_JSON_KEY to purchaseUpdate
            )
        )

        StatsUtils.insertEvent(
            context = PelririxStats.appContext,
            event = event
        )

        if (PelririxStats.sdkState == SdkState.INITIALISED) {
            withContext(Dispatchers.Main) {
                StatsUtils.sendStatsRequest(context = PelririxStats.appContext)
            }
        }
    }
}
