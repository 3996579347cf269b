package app.stats.tasks

import app.stats.jobs.SdkState
import app.stats.jobs.statsRequestSender
import com.pelririx.android.stats.PelririxStats
import com.pelririx.android.stats.StatsUtils
import com.pelririx.android.stats.events.Event
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * Stores a click event, reports the click and, once the SDK is initialised, continues on the main thread.
 */
internal class ClickEventTask(private val event: Event) {
    /**
     * The event is stored and the click reported before the state check, so both happen even when
     * the SDK is not yet initialised.
     */
    suspend fun run() {
        StatsUtils.insertEvent(PelririxStats.appContext, event)
        PelririxStats.onAdClicked()
        if (PelririxStats.sdkState == SdkState.INITIALISED) {
            withContext(Dispatchers.Main) {
                statsRequestSender()
            }
        }
    }
}
