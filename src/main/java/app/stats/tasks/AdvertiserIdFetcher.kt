/*
 * Fetches the Play Services advertising id info and passes it to a main-thread coroutine that
 * delivers the result through the callback; any failure gives the callback null.
 */
package app.stats.tasks

import android.content.Context
import com.pelririx.android.stats.logging.loge
import com.google.android.gms.ads.identifier.AdvertisingIdClient
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * Uses Play Services Ads Identifier API to fetch the advertiser id.
 */
internal class AdvertiserIdFetcher(private val context: Context, private val callback: (String?) -> Unit
) {

    suspend fun fetch() {
        try {
            // This Play Services call blocks and must not run on the main thread.
            val info = AdvertisingIdClient.getAdvertisingIdInfo(context)
            withContext(Dispatchers.Main) {
                AdvertisingIdCoroutine(info, context, callback).run()
            }
        } catch (e: Exception) {
            // Exceptions thrown inside the Main block also land here.
            loge(e) { e.message ?: "getAdvertiserId: exception" }
            callback(null)
        }
    }
}
