/*
 * A WorkManager job that sends the config request. If the install referrer or the advertiser id is
 * still missing from prefs, it then starts fetching it, and the callback reports the fetch as a
 * Firebase event. A failing config request is only logged and does not stop the fetches.
 */
package com.pelririx.android.stats.workers

import android.content.Context
import androidx.work.CoroutineWorker
import androidx.work.WorkerParameters
import app.installreferrer.InstallReferrerFetcher
import com.pelririx.android.stats.PelririxStats
import com.pelririx.android.stats.StatsUtils
import com.pelririx.android.stats.events.FirebaseStatBroadcast
import com.pelririx.android.stats.logging.logd
import com.pelririx.android.stats.logging.loge

internal class ConfigDispatchWorker(private val appContext : Context,
                                     workerParams: WorkerParameters)
    : CoroutineWorker(appContext, workerParams) {

    companion object {
        var workCount = 0
    }

    override suspend fun doWork(): Result {
        logd{"Doing Config request"}
        try {
            StatsUtils.sendConfigRequest(appContext)
        } catch (e: Exception) {
            loge(e){e.message?: "ConfigDispatchWorker doWork: exception"}
        }

        // Null and blank both count as missing, so the fetch starts again on every run until prefs
        // holds a value.
        if (StatsUtils.prefs(appContext).getInstallReferrer().isNullOrBlank()) {
            InstallReferrerFetcher().fetchReferrer(appContext) { referral ->
                logd { "doWork: fetching referral from scheduled config. Referral=$referral" }
                PelririxStats.sendFirebaseEvent(FirebaseStatBroadcast.EVENT_REFERRAL_FROM_SCHEDULED_CONFIG)
            }
        }

        if (StatsUtils.prefs(appContext).getAdvid().isNullOrBlank()) {
            StatsUtils.getAdvertiserId(appContext) { advid ->
                logd { "doWork: fetching advertisement id from scheduled config. Advid=$advid" }
                PelririxStats.sendFirebaseEvent(FirebaseStatBroadcast.EVENT_AVDID_FROM_SCHEDULED_CONFIG)
            }
        }
        // Success is returned in every case, so WorkManager does not retry this work even after
        // the config request threw.
        return Result.success()
    }
}
