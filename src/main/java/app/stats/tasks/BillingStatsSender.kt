/*
 * Reports a billing action in two ways. It first triggers a stats upload if the SDK is
 * initialised. It then sends a Firebase event whose key depends on the action type. Invalid
 * providers skip the Firebase event but not the upload.
 */
package app.stats.tasks

import app.stats.jobs.SdkState
import android.os.Bundle
import com.pelririx.android.stats.PelririxStats
import com.pelririx.android.stats.StatsUtils
import com.pelririx.android.stats.billing.BillingAction
import com.pelririx.android.stats.billing.BillingProvider
import com.pelririx.android.stats.firebase.FirebaseKey

internal class BillingStatsSender(private val provider: BillingProvider) {

    fun send() {
        // In any other SDK state, no request is made here, but the Firebase part below still runs.
        if (PelririxStats.sdkState == SdkState.INITIALISED) {
            StatsUtils.sendStatsRequest(PelririxStats.appContext)
        }

        // The when is exhaustive over the two shown actions: Purchase maps to InAppPurchase and
        // Subscription to InAppSubscription; an invalid provider gives null.
        val key = if (provider.isValid()) {
            when (provider.action) {
                is BillingAction.Purchase -> FirebaseKey.InAppPurchase
                is BillingAction.Subscription -> FirebaseKey.InAppSubscription
            }
        } else null
        // The event is sent only when both the chosen key and its string are non-null.
        key?.key?.let {
            val bundle = Bundle().apply {
                putString("product_id", provider.productId)
                putString("order_id", provider.orderId)
                putDouble("value", provider.value)
                putString("currency", provider.currency)
                // Value and currency are sent a second time under the av_ names.
                putDouble("av_revenue", provider.value)
                putString("av_currency", provider.currency)
                putString("pelririx_source", "billing_stats_sdk")
                putString("pelririx_version", "1.2.1.216-SNAPSHOT")
            }
            PelririxStats.sendFirebaseEvent(it, bundle)
        }
    }
}
