/*
 * Decodes bytes as UTF-8, returning an empty string for null or empty input.
 */
package app.stats

internal object BytesUtils {
    fun decodeUtf8(bytes: ByteArray?): String = if (bytes?.isNotEmpty() == true) {
        String(bytes, Charsets.UTF_8)
    } else {
        ""
    }
}
