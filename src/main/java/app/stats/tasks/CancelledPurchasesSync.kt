package app.stats.tasks

import android.content.Context
import com.pelririx.android.stats.PelririxStats
import com.pelririx.android.stats.StatsUtils
import com.pelririx.android.stats.firebase.FirebaseKey

/**
 * Extracts the order ids of cancelled purchases and subscriptions, deletes their stored events
 * and sends a firebase event for each deleted one
 *
 * @param context The application context
 * @param purchases The purchases to extract cancelled order ids from
 * @param subscriptions The subscriptions to extract cancelled order ids from
 */
internal class CancelledPurchasesSync(
        private val context: Context,
        private val purchases: List<String>,
        private val subscriptions: List<String>
) {

    suspend fun run() {
        // Null purchases or subscriptions lists are passed through unchanged. Either returned id
        // set may contain nulls.
        val (iapIds, subIds) = StatsUtils.extractCanceledPurchasesOrderIdSets(context, purchases, subscriptions)
        iapIds.forEach {
            // Null ids are skipped. For each non-null id, the stored event is deleted first, then
            // one firebase event is sent.
            it?.also {
                StatsUtils.deleteIapEvent(context, it)
                PelririxStats.sendFirebaseEvent(FirebaseKey.IapCancelled.key)
            }
        }
        subIds.forEach {
            it?.also {
                StatsUtils.deleteSubEvent(context, it)
                PelririxStats.sendFirebaseEvent(FirebaseKey.SubCancelled.key)
            }
        }
    }



}
