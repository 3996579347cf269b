/*
 * Turns a billing result into a stored stats event and, for valid results only, a Firebase event.
 * The action type and isValid() pick one of four internal keys. The event is stored whatever the
 * SDK state, a stats request is sent only once the SDK is INITIALISED, and the Firebase step runs
 * on the main dispatcher.
 */
package app.stats.jobs

import android.os.Bundle
import com.pelririx.android.stats.PelririxStats
import com.pelririx.android.stats.StatsUtils
import com.pelririx.android.stats.billing.BillingAction
import com.pelririx.android.stats.billing.BillingProvider
import com.pelririx.android.stats.events.InternalEventKey
import com.pelririx.android.stats.firebase.FirebaseKey
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

internal suspend fun billingEventLogger(
    billingProvider: BillingProvider
) {
    // The action type picks purchase or subscription, and validity picks the success or error key:
    // an invalid Subscription gives AD_SUBSCRIPTION_ERROR.
    val eventKey = when (val action = billingProvider.action) {
        is BillingAction.Purchase -> {
            if (billingProvider.isValid()) {
                InternalEventKey.AD_PURCHASE
            } else {
                InternalEventKey.AD_PURCHASE_ERROR
            }
        }

        is BillingAction.Subscription -> {
            if (billingProvider.isValid()) {
                InternalEventKey.AD_SUBSCRIPTION
            } else {
                InternalEventKey.AD_SUBSCRIPTION_ERROR
            }
        }
    }
    val event = StatsUtils.makeEvent(
        eventKey,
        hashMapOf(
            "product_id" to billingProvider.productId,
            "order_id" to billingProvider.orderId,
            "value" to billingProvider.value,
            "currency" to billingProvider.currency,
            "gp-country" to billingProvider.country,
            "pelririx_source" to "billing_stats_sdk",
            "pelririx_version" to "1.2"
        )
    )
    // Stored before the state check, so an event logged before initialisation is still kept.
    StatsUtils.insertEvent(PelririxStats.appContext, event)
    withContext(Dispatchers.Main) {
        if (PelririxStats.sdkState == SdkState.INITIALISED) {
            StatsUtils.sendStatsRequest(PelririxStats.appContext)
        }
        // Invalid results get no Firebase key, so the let below is skipped and only the error
        // event above is recorded.
        val firebaseKey = if (!billingProvider.isValid()) {
            null
        } else {
            when (billingProvider.action) {
                is BillingAction.Purchase -> FirebaseKey.InAppPurchase
                is BillingAction.Subscription -> FirebaseKey.InAppSubscription
            }
        }?.key
        firebaseKey?.let {
            val bundle = Bundle()
            bundle.putString("product_id", billingProvider.productId)
            bundle.putString("order_id", billingProvider.orderId)
            bundle.putDouble("value", billingProvider.value)
            bundle.putString("currency", billingProvider.currency)
            // Value and currency go in twice, under their own names and under the av_ keys.
            bundle.putDouble("av_revenue", billingProvider.value)
            bundle.putString("av_currency", billingProvider.currency)
            bundle.putString("pelririx_source", "billing_stats_sdk")
            bundle.putString("pelririx_version", "1.2")
            PelririxStats.sendFirebaseEvent(it, bundle)
        }
    }
}
