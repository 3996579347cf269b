/*
 * Hands the install referrer to a callback, answering at once from the saved preference when one
 * is stored. Otherwise it connects an install referrer client on an IO coroutine and lets a
 * ReferrerStateListener deliver the result.
 */
package app.installreferrer

import android.content.Context
import com.android.installreferrer.api.InstallReferrerClient
import com.pelririx.android.stats.StatsUtils
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

internal class InstallReferrerFetcher {
  fun fetchReferrer(context: Context, onCompleteListener: (referrer: String?) -> Unit) {
    // A null or blank saved value falls through to a fresh lookup.
    StatsUtils.prefs(context).prefs.getString("install_referer", null).let {
      if (!it.isNullOrBlank()) {
        onCompleteListener(it)
        return
      }
    }

    val referrerClient = InstallReferrerClient.newBuilder(context).build()

    CoroutineScope(Dispatchers.IO).launch {
      referrerClient.startConnection(ReferrerStateListener(referrerClient, context, onCompleteListener, this@InstallReferrerFetcher))
    }
  }

  companion object {
    /**
     * Shared by every fetch in the process; the listener uses it to allow a single reconnect after
     * a disconnect.
     */
    var connectAttempts = 0
      internal set
  }
}
