package app.stats.jobs

import android.content.Context
import com.pelririx.android.stats.PelririxStats
import com.pelririx.android.stats.StatsUtils
import com.pelririx.android.stats.firebase.FirebaseKey

/**
 * Look up the canceled in-app and subscription order ids, delete their events
 * and send the matching cancelled Firebase event for each deleted one.
 */
internal suspend fun canceledPurchaseCleaner(
    context: Context,
    purchaseTokens: List<String>,
    subTokens: List<String>
) {
    // The first value holds in-app order ids and the second holds subscription ids.
    val (iapCanceledIds, subCanceledIds) =
        StatsUtils.extractCanceledPurchasesOrderIdSets(context, purchaseTokens, subTokens)

    for (orderId in iapCanceledIds) {
        // A null id is skipped, so it gets no delete and no Firebase event.
        if (orderId != null) {
            StatsUtils.deleteIapEvent(context, orderId)
            // One cancelled event is sent for each non-null id that is deleted.
            PelririxStats.sendFirebaseEvent(FirebaseKey.IapCancelled.key)
        }
    }

    for (subId in subCanceledIds) {
        if (subId != null) {
            StatsUtils.deleteSubEvent(context, subId)
            PelririxStats.sendFirebaseEvent(FirebaseKey.SubCancelled.key)
        }
    }
}
