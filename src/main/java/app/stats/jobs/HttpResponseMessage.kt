package app.stats.jobs

import org.json.JSONObject

/**
 * Lazy log message that prints the whole response JSON.
 */
class HttpResponseMessage(private val response: JSONObject) : () -> String {
    override fun invoke() = "Http : res=$response"
}
