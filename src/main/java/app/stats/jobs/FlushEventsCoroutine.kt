/*
 * Reads all stored events as JSON and either hands them to the sender on the main thread or ends
 * the current sync.
 */
package app.stats.jobs

import android.content.Context
import com.pelririx.android.stats.StatsUtils
import com.pelririx.android.stats.logging.StatsLogger
import com.pelririx.android.stats.logging.logd
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

suspend fun flushEventsCoroutine(context: Context) {
    StatsUtils.getEvents(context)
        .map { it.asJson() }
        .apply {
            if (isNotEmpty())
                withContext(Dispatchers.Main) { SendEventsCoroutine(context, this@apply) }
            else {
                // With nothing to send, the shared sync flag is cleared here.
                SyncState.isSyncing = false
                StatsLogger.isDebugEnabled()
                logd { " flushEvents: no events" }
            }
        }
}
