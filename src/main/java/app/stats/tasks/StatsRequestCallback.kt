package app.stats.tasks

import android.content.Context
import android.os.Bundle
import app.stats.HttpResponse
import app.stats.JsonBuilder
import app.stats.ProviderCallback
import app.stats.StatsPayloads
import com.pelririx.android.stats.PelririxStats
import com.pelririx.android.stats.events.FirebaseStatBroadcast
import com.pelririx.android.stats.logging.logd
import com.pelririx.android.stats.logging.loge
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import org.json.JSONObject
import java.io.IOException

/**
 * Clears StatsPayloads.enabled on every finish path so another stats request may start.
 */
internal class StatsRequestCallback(private val context: Context, private val json: JsonBuilder): ProviderCallback {
  override fun onError(e: IOException?) {
    // A null exception is not logged, but the flag is still reset.
    e?.let { loge(it) { failureMessage(it) } }
    // Request finished, revert flag
    StatsPayloads.enabled = false
  }

  /**
   * Answer returned by the server
   */
  override fun onSuccess(response: HttpResponse?) {
    response?.let {
      // parsing response body
      // An empty or non-JSON body becomes an empty JSON object, so the flag below is still reset.
      val res = it.asJson()

      logd { describeResponse(res) }
      // Codes 200 to 299 count as success.
      if (it.status in 200..299) {
        // Follow-up event parsing runs only when parseResponse returns true, and it runs on the IO
        // dispatcher.
        if (StatsPayloads.handleStatsResponse(context, res)) {
          CoroutineScope(Dispatchers.IO).launch {
            ResponseEventParser(json, context).parse()
          }
        } else logd { notSuccessfulMessage() }
      } else {
          // Other codes are reported with the code and message and are not parsed.
          PelririxStats.sendFirebaseEvent(FirebaseStatBroadcast.EVENT_HTTP_FAILURE, Bundle().apply{
            putInt("code", it.status)
            putString("message", it.message)
          })
      }
    }

    // Sending request done, revert flag
    StatsPayloads.enabled = false
  }

  companion object {
    private fun describeResponse(res: JSONObject) ="Http : res=$res"
    private fun notSuccessfulMessage(): String = "Server JSON response not successful"
    private fun failureMessage(e: Exception) = e.message ?: "generateStatsRequest onFailure: exception"
  }
}
