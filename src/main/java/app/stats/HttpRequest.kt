/*
 * Builds an HTTP request's URL, headers and UTF-8 body, hands itself to an HttpRequestRunner on a
 * PriorityThreads holder through execute, and gets the outcome back through handleResponse, which
 * forwards it to the ProviderCallback that execute stored. execute must come first, or
 * handleResponse has no callback and only logs. The timing log reads StatsPayloads.lastSentTime,
 * which execute sets and every request shares.
 */
package app.stats

import com.pelririx.android.stats.logging.logd
import com.pelririx.android.stats.logging.loge
import java.io.IOException
import java.io.UnsupportedEncodingException
import java.net.URLEncoder

class HttpRequest {

    private val params = HashMap<String, String>()
    val headers = HashMap<String, String>()
    var body: ByteArray? = null
    var url: String = "https://stats.example/stats"
    private var callback: ProviderCallback? = null

    private val threadHolder = PriorityThreads()

    init {
        threadHolder.count = 0
    }

    fun setBody(body: String?) {
        if (body == null) {
            this.body = null
            return
        }

        // The Content-Type header is set only for a non-null body. Passing null clears the body
        // but keeps any header set earlier.
        headers["Content-Type"] = "text/plain"
        try {
            this.body = body.toByteArray(charset("UTF-8"))
        } catch (e: UnsupportedEncodingException) {
            loge(e) { e.message ?: "body: UnsupportedEncodingException" }
        }

    }

    fun execute(cb: ProviderCallback) {
        StatsPayloads.lastSentTime = System.currentTimeMillis()
        this.callback = cb
        threadHolder.runOnThread(HttpRequestRunner(this))
    }

    fun handleResponse(response: HttpResponse?, error: IOException?) {
        logd {"TIME TAKEN FOR API CALL(MILLIS) : ${System.currentTimeMillis() - StatsPayloads.lastSentTime}"}
        try {
            // Once a callback has been told, the return skips the log below. If the callback
            // throws, that exception is logged and control falls through to log the error as well.
            // With no callback, only that log runs, and error may be null there.
            callback?.let {
                if (error != null) {
                    it.onError(error)
                } else {
                    it.onSuccess(response)
                }
                return
            }
        } catch (e: Exception) {
            loge(e) { e.message ?: "sendResponse: exception" }
        }

        loge(error) { error?.message ?: "sendResponse: exception" }
    }


    fun buildQueryString(): String {

        // An empty map gives an empty string rather than a lone "?", so the result can be appended
        // to url unconditionally.
        if (params.isEmpty()) {
            return ""
        }

        val queryBuilder = StringBuilder()
        queryBuilder.append("?")

        for ((key, value) in params) {
            try {
                queryBuilder.append(URLEncoder.encode(key, "UTF-8"))
                queryBuilder.append("=")
                queryBuilder.append(URLEncoder.encode(value, "UTF-8"))
            } catch (e: Exception) {
                loge(e) { e.message ?: "getQueryString: exception" }
            }
        }

        return queryBuilder.toString()
    }


}
