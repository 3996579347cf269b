/*
 * Sends the sub renewed event on each run, then the given key's event too when the key is not
 * null.
 */
package app.stats.tasks

import com.pelririx.android.stats.PelririxStats
import com.pelririx.android.stats.firebase.FirebaseKey

internal class FirebaseKeyEventCoroutine(private val key: FirebaseKey?) {
  suspend fun run() {
    // Send the sub renewed event every time
    PelririxStats.sendFirebaseEvent(FirebaseKey.SubRenewed.key)
    if (key != null) {
      PelririxStats.sendFirebaseEvent(key.key)
    }
  }
}
