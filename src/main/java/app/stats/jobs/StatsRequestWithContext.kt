package app.stats.jobs

import android.content.Context
import com.pelririx.android.stats.StatsUtils

internal suspend fun statsRequestWithContext(
    context: Context
) {
    // Sends with the caller's context, not PelririxStats.appContext.
    StatsUtils.sendStatsRequest(context)
}
