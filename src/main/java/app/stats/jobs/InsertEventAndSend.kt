package app.stats.jobs

import android.content.Context
import com.pelririx.android.stats.PelririxStats
import com.pelririx.android.stats.StatsUtils
import com.pelririx.android.stats.events.Event
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

internal class InsertEventAndSend(
    private val c: Context,
    private val e: Event,
    private val sendAfter: Boolean?
) {
    suspend fun run() {
        StatsUtils.insertEvent(c, e)

        // Null counts as yes, so only an explicit false skips sending.
        if (sendAfter != false) {
            // The event stays stored when this is skipped.
            if (PelririxStats.sdkState == SdkState.INITIALISED) {
                withContext(Dispatchers.Main) {
                    StatsUtils.sendStatsRequest(c)
                }
            }
        }
    }
}
