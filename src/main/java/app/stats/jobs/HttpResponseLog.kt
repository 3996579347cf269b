/*
 * Builds, when invoked, a log line that embeds an HTTP response JSON object.
 */
package app.stats.jobs

import org.json.JSONObject

private class HttpResponseLog(
    private val res: JSONObject
) : () -> String {
    override fun invoke() = "Http : res=$res"
}
