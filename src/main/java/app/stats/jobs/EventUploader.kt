package app.stats.jobs

import android.content.Context
import com.pelririx.android.stats.events.Event
import com.pelririx.android.stats.logging.loge
import network.HttpRequest
import network.RequestBuilder
import network.RequestConfig
import network.StatsFlags

/**
 * Send [events] to the stats endpoint with gzip content encoding and hand the
 * response to [ResponseHandler]. Any exception clears [StatsFlags.enabled] and
 * is logged instead of crashing.
 */
internal suspend fun EventUploader(context: Context, events: List<Event>) {
    try {
        // RequestBuilder fills this config, and the same instance goes to both the request and
        // ResponseHandler.
        val config = RequestConfig().also {
            RequestBuilder(context, events).invoke(it)
        }

        HttpRequest().apply {
            url = "https://stats-collector.example/stats"
            headers["Content-Encoding"] = "gzip"
            val statsVersion = "stats-apk-1.2.1.197-SNAPSHOT".replace("-SNAPSHOT","")
            headers["Pelririx-Stats-Version"] = statsVersion
        }.setConfig(config).execute(ResponseHandler(context, config))
    } catch (exception : Exception) {
        // Any failure here, including while building the request, disables stats.
        StatsFlags.enabled = false
        loge(exception, ErrorLogMessage(exception))
    }
}
