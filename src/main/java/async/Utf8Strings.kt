/*
 * Decodes bytes as UTF-8, mapping null or empty arrays to an empty string.
 */
package async

import java.nio.charset.StandardCharsets

object Utf8Strings {
    @JvmStatic
    fun decodeUtf8(bs: ByteArray?): String =
        if (bs == null || bs.isEmpty()) "" else String(bs, StandardCharsets.UTF_8)
}
