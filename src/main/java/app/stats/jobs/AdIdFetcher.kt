/*
 * Fetches the advertising ID info in the caller's coroutine context, then passes it to
 * adIdCallbackBlock on the main dispatcher; any exception is logged and reported to the callback
 * as null.
 */
package app.stats.jobs

import android.content.Context
import com.pelririx.android.stats.logging.loge
import com.google.android.gms.ads.identifier.AdvertisingIdClient
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

internal suspend fun adIdFetcher(
    context: Context,
    callback: (AdInfoCore?) -> Unit
) {
    try {
        val adInfo = AdvertisingIdClient.getAdvertisingIdInfo(context)
        withContext(Dispatchers.Main) {
            adIdCallbackBlock(adInfo, context, callback)
        }
    } catch (e: Exception) {
        loge(e) { exceptionMessage(e) }
        callback(null)
    }
}
