/*
 * Handles the config request's response as a callback. On success, a 2xx body is passed to the
 * payload handler and other statuses are reported as bad responses. On error, the failure is
 * logged and reported. Both paths clear the in-progress sending state so another request can
 * start. A preference flag makes the first-config Firebase event fire only once.
 */
package app.stats.tasks

import android.content.Context
import android.util.Log
import app.stats.HttpResponse
import app.stats.ProviderCallback
import app.stats.StatsPayloads
import com.pelririx.android.stats.PelririxStats
import com.pelririx.android.stats.StatsUtils
import com.pelririx.android.stats.events.FirebaseStatBroadcast
import com.pelririx.android.stats.logging.loge
import com.pelririx.android.stats.logging.logd
import java.io.IOException

/**
 * Handles the result of the config request and reports the first received config once.
 */
internal class ConfigResponseHandler(private val context: Context) : ProviderCallback {

    override fun onSuccess(response: HttpResponse?) {
        response?.let {
            val json = it.asJson()
            logd {
                "Http : res=$json"
            }
            // Codes 200 to 299 count as success.
            if (it.status in 200..299) {
                StatsPayloads.handleConfigResponse(context, json)
            } else {
                // For example, a status of 404 or 500 goes here and the JSON body is not applied.
                StatsUtils.sendConfigBadResponseFirebaseEvents(it)
            }
        }
        // This is cleared even when the response is null or the status is bad.
        StatsPayloads.sending = false
        val firstConfigEvent = FirebaseStatBroadcast.EVENT_FIRST_CONFIG_RECEIVED
        // commit writes synchronously, so the flag is stored before the event goes out and later
        // successes find it already set.
        if (!StatsUtils.localPrefs.prefs.getBoolean(firstConfigEvent, false)) {
            StatsUtils.localPrefs.prefs.edit().putBoolean(firstConfigEvent, true).commit()
            PelririxStats.sendFirebaseEvent(firstConfigEvent)
        }
    }

    override fun onError(error: IOException?) {
        error?.let {
            Log.e(PelririxStats.TAG, "Failed with ${it.message}")
            StatsUtils.sendConfigOnFaileFirebaseEvents(it)
            loge(it) {
                it.message ?: "generateConfigRequest onFailure: exception"
            }
        }
        // This still runs when the error is null, even though nothing is logged.
        StatsPayloads.resetSending()
    }

}
