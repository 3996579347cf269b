/*
 * Removes stored records for cancelled in-app purchases and subscriptions, and reports each
 * removal as its own Firebase event.
 */
package app.stats.jobs

import android.content.Context
import com.android.billingclient.api.Purchase
import com.pelririx.android.stats.PelririxStats
import com.pelririx.android.stats.StatsUtils
import com.pelririx.android.stats.firebase.FirebaseKey

suspend fun cancelledPurchasesCoroutine(
    context: Context,
    purchases: List<Purchase>,
    subscriptions: List<Purchase>
) {
    // The helper returns a pair of order-id sets, one for in-app items and one for subscriptions.
    val (iapIds, subIds) = StatsUtils.extractCanceledPurchasesOrderIdSets(context, purchases, subscriptions)
    iapIds.forEach { id ->
        id?.let {
            StatsUtils.deleteIapEvent(context, it)
            PelririxStats.sendFirebaseEvent(FirebaseKey.IapCancelled.key)
        }
    }
    subIds.forEach { id ->
        id?.let {
            StatsUtils.deleteSubEvent(context, it)
            PelririxStats.sendFirebaseEvent(FirebaseKey.SubCancelled.key)
        }
    }
}
