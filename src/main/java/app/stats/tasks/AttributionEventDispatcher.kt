/*
 * Asks the stats utilities to send pending stats for the application context.
 */
package app.stats.tasks

import com.pelririx.android.stats.PelririxStats
import com.pelririx.android.stats.StatsUtils

internal class AttributionEventDispatcher {

    fun dispatch() {
        StatsUtils.sendStatsRequest(PelririxStats.appContext)
    }
}
