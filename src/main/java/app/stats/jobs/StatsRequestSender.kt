package app.stats.jobs

import com.pelririx.android.stats.PelririxStats
import com.pelririx.android.stats.StatsUtils

/**
 * Send a stats request for the app context.
 */
internal suspend fun statsRequestSender() {
    // Uses the context held by PelririxStats rather than a caller's context.
    StatsUtils.sendStatsRequest(PelririxStats.appContext)
}
