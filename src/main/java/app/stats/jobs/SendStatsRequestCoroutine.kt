/*
 * Suspend wrapper that sends a stats request using the app context held by PelririxStats.
 */
package app.stats.jobs

import com.pelririx.android.stats.PelririxStats
import com.pelririx.android.stats.StatsUtils

suspend fun sendStatsRequestCoroutine() {
    StatsUtils.sendStatsRequest(PelririxStats.appContext)
}
