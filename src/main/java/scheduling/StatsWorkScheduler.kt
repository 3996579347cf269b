/*
 * Builds and enqueues one periodic WorkManager request for StatsDispatchWorker under a fixed
 * unique name, so rescheduling replaces the timing instead of duplicating the work. The period is
 * the stored stats_request_interval in hours, or a fixed 15 minutes while debug logging is
 * enabled.
 */
package scheduling

import android.content.Context
import androidx.work.ExistingPeriodicWorkPolicy
import androidx.work.PeriodicWorkRequest
import androidx.work.WorkManager
import com.pelririx.android.stats.StatsUtils
import com.pelririx.android.stats.logging.StatsLogger
import com.pelririx.android.stats.logging.logd
import com.pelririx.android.stats.workers.StatsDispatchWorker
import java.util.concurrent.TimeUnit

/**
 * Schedules the periodic stats dispatch worker
 */
internal abstract class StatsWorkScheduler {
    internal companion object {
        fun scheduleStatsWorker(context: Context) {
            val workManager = WorkManager.getInstance(context)
            // Defaults to 8 hours when the preference is absent; converted to Long for the
            // builder.
            val hours = StatsUtils.prefs(context).prefs.getInt("stats_request_interval", 8).toLong()

            logd { describeInterval(hours) }
            // 15 minutes is WorkManager's minimum periodic interval, the quickest cycle available
            // for debugging.
            val request = if (StatsLogger.isDebugEnabled()) {
                val minutes = 15L
                PeriodicWorkRequest.Builder(
                    StatsDispatchWorker::class.java,
                    minutes,
                    TimeUnit.MINUTES
                )
                    .addTag("quick_stats_dispatch_worker")
                    .setInitialDelay(minutes, TimeUnit.MINUTES)
                    .build()
            } else {
                // The initial delay matches the period, so nothing runs until one interval has
                // passed, e.g. 8 hours by default.
                PeriodicWorkRequest.Builder(
                    StatsDispatchWorker::class.java,
                    hours,
                    TimeUnit.HOURS
                )
                    .addTag("quick_stats_dispatch_worker")
                    .setInitialDelay(hours, TimeUnit.HOURS)
                    .build()
            }
            // UPDATE applies the new request to existing work with this name instead of cancelling
            // and restarting it.
            workManager.enqueueUniquePeriodicWork(
                "quick_stats_dispatch_worker",
                ExistingPeriodicWorkPolicy.UPDATE,
                request
            )
        }

        private fun describeInterval(hours: Long) =
            "Interval that Stats set to $hours hours"
    }
}
