/*
 * Handles the outcome of an install referrer connection. On success it stores the referrer in
 * prefs, logs it and passes it on; each failure case passes null, and sends an analytics event
 * where the branch defines one. The callback is called once per setup result, and the connection
 * is then ended. A disconnect before setup triggers one retry through the same fetcher, counted in
 * the fetcher's shared attempt counter; later disconnects report failure.
 */
package app.installreferrer

import android.content.Context
import android.os.DeadObjectException
import com.android.installreferrer.api.InstallReferrerClient
import com.android.installreferrer.api.InstallReferrerStateListener
import com.android.installreferrer.api.ReferrerDetails
import com.pelririx.android.stats.PelririxStats
import com.pelririx.android.stats.StatsUtils
import com.pelririx.android.stats.events.FirebaseStatBroadcast
import com.pelririx.android.stats.logging.logd
import com.pelririx.android.stats.logging.loge

internal class ReferrerStateListener(private val referrerClient: InstallReferrerClient,
                            private val context: Context,
                            private val callback: (referrer: String?) -> Unit,
                            private val fetcher: InstallReferrerFetcher): InstallReferrerStateListener {

  override fun onInstallReferrerSetupFinished(responseCode: Int) {
    when (responseCode) {
      InstallReferrerClient.InstallReferrerResponse.OK -> {
        try {
          // Reading the details goes over the service binding, which throws DeadObjectException if
          // the remote process has died; that case is answered with null instead of crashing.
          val response: ReferrerDetails = referrerClient.installReferrer
          val referrer = response.installReferrer
          // Saved before the callback, so a later fetch returns it from prefs without connecting
          // again.
          StatsUtils.prefs(context).setInstallReferer(referrer)
          logd { describeReferrer(referrer) }
          callback(referrer)
        } catch (e: DeadObjectException) {
          loge(e) { deadObjectMessage(e) }
          PelririxStats.sendFirebaseEvent(FirebaseStatBroadcast.EVENT_REFERRAL_DEAD_OBJECT_CAUGHT)
          callback(null)
        }
      }
      InstallReferrerClient.InstallReferrerResponse.SERVICE_UNAVAILABLE -> {
        // Connection couldn't be established.
        logd { serviceUnavailableMessage() }
        PelririxStats.sendFirebaseEvent(FirebaseStatBroadcast.EVENT_REFERRAL_SERVICE_UNAVAILABLE)
        callback(null)
      }
      InstallReferrerClient.InstallReferrerResponse.FEATURE_NOT_SUPPORTED -> {
        logd { featureNotSupportedMessage() }
        PelririxStats.sendFirebaseEvent(FirebaseStatBroadcast.EVENT_REFERRAL_FEATURE_NOT_SUPPORTED)
        callback(null)
      }
      // Any other response code, such as DEVELOPER_ERROR or SERVICE_DISCONNECTED, is answered
      // with no referrer.
      else -> callback(null)
    }
    // The outcome is known, so the referrer service binding is released.
    referrerClient.endConnection()
  }

  override fun onInstallReferrerServiceDisconnected() {
    with(InstallReferrerFetcher) {
      // Only the first disconnect is retried: the counter goes from 0 to 1 before the new fetch,
      // so a second disconnect takes the else branch.
      if (connectAttempts == 0) {
        connectAttempts += 1
        // The new fetch builds a new client and listener, whose callback forwards to this one.
        fetcher.fetchReferrer(context) { invokeCallback(callback, it) } // This effectively runs this coroutine again
      } else {
        PelririxStats.sendFirebaseEvent(FirebaseStatBroadcast.EVENT_REFERRAL_DISCONNECTED)
        callback(null) // Failed to connect this time
      }
    }
  }

  companion object {
    private fun describeReferrer(referrer: String) = "onInstallReferrerSetupFinished: $referrer"
    private fun serviceUnavailableMessage(): String = "onInstallReferrerSetupFinished: SERVICE_UNAVAILABLE"
    private fun featureNotSupportedMessage(): String = "onInstallReferrerSetupFinished: FEATURE_NOT_SUPPORTED"
    private fun deadObjectMessage(e: DeadObjectException) = e.message ?: "onInstallReferrerSetupFinished: DeadObjectException"
    private fun invokeCallback(callback: (referrer: String?) -> Unit, referrer: String?) = callback(referrer)
  }
}
