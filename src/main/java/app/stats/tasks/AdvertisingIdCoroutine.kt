/*
 * Saves the id from an already obtained advertising ID info to prefs, then hands it, possibly
 * null, to the callback before logging it.
 */
package app.stats.tasks

import android.content.Context
import com.pelririx.android.stats.StatsUtils
import com.pelririx.android.stats.logging.logd
import com.google.android.gms.ads.identifier.AdvertisingIdClient

internal class AdvertisingIdCoroutine(private val info: AdvertisingIdClient.Info,
                                      private val context: Context,
                                      private val callback: (String?) -> Unit) {

  suspend fun run() {
    val advertId = info.id

    // saving the advertiser id to shared prefs
    StatsUtils.prefs(context).setAdvertisingId(advertId)

    // Called after the save, so the callback can rely on the stored value.
    callback(advertId)

    logd { describeAdvertiserId(advertId) }
  }

  companion object {
    private fun describeAdvertiserId(advId: String?): String = "requestAdvertiserId: saved advid is $advId"
  }
}
