/*
 * Stores an event and, unless sending is disabled, starts a stats upload on the main thread once
 * the SDK is initialised.
 */
package app.stats.tasks

import app.stats.jobs.SdkState
import android.content.Context
import com.pelririx.android.stats.PelririxStats
import com.pelririx.android.stats.StatsUtils
import com.pelririx.android.stats.events.Event
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

internal class EventInsertAndSendJob(
    private val context: Context,
    private val event: Event,
    private val enabled: Boolean?,
) {

    suspend fun run() {
        StatsUtils.insertEvent(context, event)
        // A null enabled counts as enabled; only an explicit false keeps the event stored without
        // sending.
        if (enabled != false && PelririxStats.sdkState == SdkState.INITIALISED) {
            withContext(Dispatchers.Main) {
                SendStatsRequestCoroutine(context).run()
            }
        }
    }
}
