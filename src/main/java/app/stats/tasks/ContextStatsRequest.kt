/*
 * A suspend wrapper that sends a stats request for the supplied context, without checking the SDK
 * state.
 */
package app.stats.tasks

import android.content.Context
import com.pelririx.android.stats.StatsUtils

internal class ContextStatsRequest(
    private val context: Context
) {
    suspend fun send() {
        StatsUtils.sendStatsRequest(context = context)
    }
}
