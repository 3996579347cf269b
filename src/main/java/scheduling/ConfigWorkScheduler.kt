/*
 * Builds and enqueues one periodic WorkManager request for ConfigDispatchWorker under a fixed
 * unique name, so calling it again updates the schedule instead of adding a copy. The period comes
 * from the stored config_request_interval in hours, except when debug logging is on, which forces
 * a 15-minute cadence.
 */
package scheduling

import android.content.Context
import androidx.work.ExistingPeriodicWorkPolicy
import androidx.work.PeriodicWorkRequest
import androidx.work.WorkManager
import com.pelririx.android.stats.StatsUtils
import com.pelririx.android.stats.logging.StatsLogger
import com.pelririx.android.stats.logging.logd
import com.pelririx.android.stats.workers.ConfigDispatchWorker
import java.util.concurrent.TimeUnit

/**
 * Schedules the periodic config dispatch worker
 */
internal abstract class ConfigWorkScheduler {
    internal companion object {
        fun scheduleConfigWorker(context: Context) {
            val workManager = WorkManager.getInstance(context)
            // Falls back to 8 hours when no interval is stored; the Int is widened to Long for the
            // builder.
            val hours = StatsUtils.prefs(context).prefs.getInt("config_request_interval", 8).toLong()
            logd { describeInterval(hours) }
            // 15 minutes is the shortest periodic interval WorkManager allows, so debug builds
            // cycle as fast as possible.
            val request = if (StatsLogger.isDebugEnabled()) {
                val minutes = 15L
                PeriodicWorkRequest.Builder(
                    ConfigDispatchWorker::class.java,
                    minutes,
                    TimeUnit.MINUTES
                )
                    .addTag("quick_config_dispatch_worker")
                    .setInitialDelay(minutes, TimeUnit.MINUTES)
                    .build()
            } else {
                // The initial delay equals the period, so the first run comes one full interval
                // after scheduling, e.g. 8 hours with the default.
                PeriodicWorkRequest.Builder(
                    ConfigDispatchWorker::class.java,
                    hours,
                    TimeUnit.HOURS
                )
                    .addTag("quick_config_dispatch_worker")
                    .setInitialDelay(hours, TimeUnit.HOURS)
                    .build()
            }
            // UPDATE keeps already enqueued work under this name and applies the new request to it
            // rather than cancelling it.
            workManager.enqueueUniquePeriodicWork(
                "quick_config_dispatch_worker",
                ExistingPeriodicWorkPolicy.UPDATE,
                request
            )
        }

        private fun describeInterval(hours: Long) =
            "Interval that DAU (config-worker) is running is $hours hours"
    }
}
