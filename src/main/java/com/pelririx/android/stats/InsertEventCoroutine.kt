package com.pelririx.android.stats

import android.content.Context
import app.stats.jobs.SdkState
import app.stats.tasks.SendStatsRequestTask
import com.pelririx.android.stats.events.Event
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * Inserts the event and, once the SDK is initialised,
 * continues on the main thread to send stats.
 */
internal suspend fun insertEventCoroutine(context: Context, event: Event) {
    // The event is stored even before initialisation; only the send waits for the INITIALISED
    // state.
    StatsUtils.insertEvent(context, event)
    if (PelririxStats.sdkState == SdkState.INITIALISED) {
        // The send task is created on the main thread, after the insert has finished.
        withContext(Dispatchers.Main) {
            SendStatsRequestTask(context).run()
        }
    }
}
