package app.stats.jobs

import android.content.Context
import callbacks.SdkCallback
import com.pelririx.android.stats.PelririxStats
import com.pelririx.android.stats.StatsUtils
import com.pelririx.android.stats.logging.logd

/**
 * Finish SDK start-up: get a valid client id via [StatsUtils.getValidCdoClientId],
 * pass it to [listener], set up requests, send a stats request and mark the SDK
 * as initialised.
 */
internal suspend fun SdkInitializer(context: Context, listener: SdkCallback) {
    val clientId = StatsUtils.getValidCdoClientId(context)
    logd { ClientIdMessage(clientId)() }
    // The client id is delivered before onInitialised is called.
    listener.onClientIdReceived(clientId)
    listener.onInitialised()
    StatsUtils.initRequests(context)
    StatsUtils.sendStatsRequest(context)
    // Set only after every earlier step returns, so a throw leaves the state unchanged.
    PelririxStats.sdkState = SdkState.INITIALISED
}
