/*
 * Completes SDK start-up by storing a validated client id and marking it received. It then sets up
 * requests and sends a first stats request, and only after that switches sdkState to INITIALISED,
 * which the senders check before uploading.
 */
package app.stats.tasks

import app.stats.jobs.SdkState
import android.content.Context
import com.pelririx.android.stats.PelririxStats
import com.pelririx.android.stats.StatsUtils
import com.pelririx.android.stats.logging.logd
import quickstats.prefs.QuickStatsPrefs

internal class SdkInitializer(
    private val context: Context,
    private val statsStorage: QuickStatsPrefs
) {
    suspend fun initialize() {
        val clid = StatsUtils.getValidCdoClientId(context)
        logd { "valid cdo clientID retrieved = $clid" }
        // If clid is null this throws, so sdkState is never set to INITIALISED.
        statsStorage.setClid(clid!!)
        statsStorage.markCdoClidReceived()

        StatsUtils.initRequests(context)

        StatsUtils.sendStatsRequest(context = context)

        PelririxStats.sdkState = SdkState.INITIALISED
    }
}
