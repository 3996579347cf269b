/*
 * Finds order ids held in stored IAP and subscription events that are not in the given known
 * lists.
 */
package app.stats.tasks

import android.content.Context
import com.pelririx.android.stats.StatsUtils

internal class PendingOrderIdsCollector(
    private val context: Context,
    private val knownIapIds: List<String?>,
    private val knownSubIds: List<String?>,
) {

    suspend fun collect(): Pair<Set<String?>, Set<String?>> {
        // subtract returns a set, so duplicates collapse: stored ids [a, a, b] minus known [b]
        // gives {a}.
        val pendingOrders = StatsUtils.getAllIapEvents(context)
            .map { it.orderId }
            .subtract(knownIapIds.toSet())
        val toBeUpdated = StatsUtils.getAllSubEvents(context)
            .map { it.orderId }
            .subtract(knownSubIds.toSet())
        return pendingOrders to toBeUpdated
    }
}
