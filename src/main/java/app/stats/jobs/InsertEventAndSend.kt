/*
 * Stores one event, then may ask for a stats upload on the main dispatcher.
 */
package app.stats.jobs

import android.content.Context
import com.pelririx.android.stats.PelririxStats
import com.pelririx.android.stats.StatsUtils
import com.pelririx.android.stats.events.Event
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

internal class InsertEventAndSend(
    private val context: Context,
    private val event: Event,
    private val sendAfter: Boolean?
) {
    suspend fun run() {
        StatsUtils.insertEvent(context, event)

        // A null sendAfter counts as true, so only an explicit false skips the upload. The upload
        // is also skipped while the SDK is not initialised.
        if (sendAfter != false) {
            if (PelririxStats.sdkState == SdkState.INITIALISED) {
                withContext(Dispatchers.Main) {
                    StatsUtils.sendStatsRequest(context)
                }
            }
        }
    }
}
