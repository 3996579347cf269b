/*
 * A WorkManager job that sends the stats request through StatsUtils. Any exception is logged, and
 * the work still reports success, so WorkManager neither retries it nor marks it failed.
 */
package com.pelririx.android.stats.workers

import android.content.Context
import androidx.work.CoroutineWorker
import androidx.work.WorkerParameters
import com.pelririx.android.stats.StatsUtils
import com.pelririx.android.stats.logging.logd
import com.pelririx.android.stats.logging.loge

class StatsDispatchWorker(private val appContext : Context,
                          workerParams: WorkerParameters)
    : CoroutineWorker(appContext, workerParams) {
    companion object {
        var workCount = 0
    }

    override suspend fun doWork(): Result {
        logd{"Doing Stats request"}
        try {
            StatsUtils.sendStatsRequest(appContext)
        } catch (e: Exception) {
            loge(e){e.message?: "StatsDispatchWorker doWork: exception"}
        }
        return Result.success()
    }
}
