package app.stats.jobs

import com.pelririx.android.stats.PelririxStats
import com.pelririx.android.stats.StatsUtils

internal suspend fun statsRequestDispatcher() {
    // Always uses PelririxStats.appContext, with no sdkState check here.
    StatsUtils.sendStatsRequest(PelririxStats.appContext)
}
