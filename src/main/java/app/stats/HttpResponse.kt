/*
 * Holds one HTTP reply: the raw body bytes, the status code and message, and the response headers.
 * Helpers decode the body as UTF-8 text or parse it into a JSONObject.
 */
package app.stats

import org.json.JSONException
import org.json.JSONObject

data class HttpResponse(
        val data: ByteArray,
        val status: Int,
        val message: String,
        val respHeaders: Map<String, String>
) {

    fun asString(): String {
        return BytesUtils.decodeUtf8(this.data)
    }

    /** An empty or non-JSON body, such as an error page, gives an empty object. */
    fun asJson(): JSONObject = try { JSONObject(asString()) } catch (e: JSONException) { JSONObject() }

    /**
     * This is overridden because a data class compares a ByteArray by reference. contentEquals
     * makes two responses with the same bytes equal.
     */
    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        if (javaClass != other?.javaClass) return false

        other as HttpResponse

        if (!data.contentEquals(other.data)) return false
        if (status != other.status) return false
        if (message != other.message) return false
        if (respHeaders != other.respHeaders) return false

        return true
    }

    /**
     * Uses the array's content hash so that equal responses hash alike, as equals requires.
     */
    override fun hashCode(): Int {
        var result = data.contentHashCode()
        result = 31 * result + status
        result = 31 * result + message.hashCode()
        result = 31 * result + respHeaders.hashCode()
        return result
    }

    override fun toString(): String {
        return "Response(data=${data.contentToString()}, status=$status, message=$message, respHeaders=$respHeaders)"
    }
}
