/*
 * Records a billing outcome as a stored stats event, then sends billing stats on the main
 * dispatcher. The event key depends on the action type and on whether the provider reports itself
 * valid.
 */
package app.stats.tasks

import com.pelririx.android.stats.PelririxStats
import com.pelririx.android.stats.StatsUtils
import com.pelririx.android.stats.billing.BillingAction
import com.pelririx.android.stats.billing.BillingProvider
import com.pelririx.android.stats.events.InternalEventKey
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

internal class BillingEventDispatcher(private val provider: BillingProvider) {
    suspend fun dispatch() {
        // Each action branch splits on isValid(): a Subscription that fails validation yields
        // AD_SUBSCRIPTION_ERROR, so invalid results are still recorded.
        val key = when (provider.action) {
            is BillingAction.Purchase -> if (provider.isValid()) {
                InternalEventKey.AD_PURCHASE
            } else {
                InternalEventKey.AD_PURCHASE_ERROR
            }
            is BillingAction.Subscription -> if (provider.isValid()) {
                InternalEventKey.AD_SUBSCRIPTION
            } else {
                InternalEventKey.AD_SUBSCRIPTION_ERROR
            }
        }
        val event = StatsUtils.makeEvent(key, hashMapOf(
                "product_id" to provider.productId,
                "order_id" to provider.orderId,
                "value" to provider.value,
                "currency" to provider.currency,
                "gp-country" to provider.country,
                "pelririx_source" to "billing_stats_sdk",
                "pelririx_version" to "1.2.1.216-SNAPSHOT"
        ))
        // The event is stored before sending starts, so it stays stored even if sending throws.
        StatsUtils.insertEvent(PelririxStats.appContext, event)
        // dispatch suspends until the main-thread send returns.
        withContext(Dispatchers.Main) {
            BillingStatsSender(provider).send()
        }
    }
}
