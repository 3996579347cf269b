package app.stats.tasks

import android.content.Context
import app.stats.HttpRequest
import app.stats.StatsPayloads
import com.pelririx.android.stats.logging.loge

/**
 * Builds the stats request from the given events and posts it, gzip encoded, to the stats endpoint.
 */
class StatsListSender(
    private val context: Context,
    private val events: ArrayList<Any?>
) {

    suspend fun send() {
        try {
            val statsPayload = StatsPayloads.buildStatsRequest(context, events)
            HttpRequest().apply {
                url = "https://stats.sdk.example/stats"
                headers["Content-Encoding"] = "gzip"
                headers["Pelririx-Stats-Version"] = "stats-apk-1.2.1.216-SNAPSHOT".replace("-SNAPSHOT", "")
                setBody(statsPayload.toString())
                headers["Content-Type"] = "application/json"
                // execute runs last, after url, headers and body are all set. The callback gets
                // the same payload that was sent.
                execute(StatsRequestCallback(context, statsPayload))
            }
        } catch (e: Exception) {
            // Any exception from building or posting stops here, so send() never throws it, and
            // StatsPayloads.enabled is switched off.
            StatsPayloads.enabled = false
            loge(e) { exceptionMessage(e) }
        }
    }

    companion object {

        /**
         * Message logged when building or sending the stats request fails
         *
         * @param e The exception, which if given no exception message, defaults to "generateStatsRequest: exception"
         *
         * @return The message to log
         */
        private fun exceptionMessage(e: Exception): String {
            return e.message ?: "generateStatsRequest: exception"
        }
    }

}
