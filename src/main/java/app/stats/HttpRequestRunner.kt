package app.stats

import java.io.IOException
import java.net.HttpURLConnection
import java.net.URL
import java.util.zip.GZIPOutputStream

/**
 * Performs one HttpRequest: POSTs its body and headers and hands the answer, or the IOException,
 * to handleResponse.
 */
internal class HttpRequestRunner(private val request: HttpRequest) : Runnable {

    override fun run() {
        val response = try {
            post()
        } catch (e: IOException) {
            request.handleResponse(null, e)
            return
        }
        request.handleResponse(response, null)
    }

    private fun post(): HttpResponse {
        val connection = URL(target()).openConnection() as HttpURLConnection
        try {
            connection.requestMethod = "POST"
            connection.doOutput = true
            request.headers.forEach { (name, value) -> connection.setRequestProperty(name, value) }
            val body = request.body ?: ByteArray(0)
            connection.outputStream.use { out ->
                if (request.headers["Content-Encoding"] == "gzip") {
                    GZIPOutputStream(out).use { it.write(body) }
                } else {
                    out.write(body)
                }
            }
            val status = connection.responseCode
            val stream = if (status >= 400) connection.errorStream else connection.inputStream
            val data = stream?.use { it.readBytes() } ?: ByteArray(0)
            val headers = connection.headerFields
                .filterKeys { it != null }
                .mapValues { it.value.joinToString(",") }
            return HttpResponse(data, status, connection.responseMessage ?: "", headers)
        } finally {
            connection.disconnect()
        }
    }

    /**
     * The request's URL, or its path and query on the server that the "pelririx.stats.server"
     * system property names (for example http://127.0.0.1:8080), when that is set.
     */
    private fun target(): String {
        val url = request.url + request.buildQueryString()
        val server = System.getProperty(SERVER_PROPERTY) ?: return url
        return server.trimEnd('/') + URL(url).file
    }

    companion object {
        const val SERVER_PROPERTY = "pelririx.stats.server"
    }
}
