/*
 * Finds stored IAP and subscription order IDs that are missing from the given mapped lists. It
 * returns the IAP difference first and the subscription difference second.
 */
package app.stats.jobs

import android.content.Context
import com.pelririx.android.stats.StatsUtils

private class OrderIdDiffCollector(
    private val ctx: Context,
    private val mappedIaps: List<String?>,
    private val mappedSubs: List<String?>
) {

    suspend fun collect(): Pair<Set<String?>, Set<String?>> {

        val iapOrderIds = StatsUtils.getAllIapEvents(ctx).map { iapEvent -> iapEvent.orderId }
        // subtract keeps distinct IDs only. A null order ID stays in the result unless the mapped
        // list also holds null.
        val iapEventsNotStoredInSharedPrefs = iapOrderIds.subtract(mappedIaps.toSet())

        val subOrderIds = StatsUtils.getAllSubEvents(ctx).map { subEvent -> subEvent.orderId }
        val subEventNotStoredInSharedPrefs = subOrderIds.subtract(mappedSubs.toSet())
        return Pair(iapEventsNotStoredInSharedPrefs, subEventNotStoredInSharedPrefs)
    }
}
