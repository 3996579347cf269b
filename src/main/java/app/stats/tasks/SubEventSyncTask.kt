package app.stats.tasks

import android.content.Context
import com.pelririx.android.stats.StatsUtils
import com.pelririx.android.stats.events.SubEvent

/**
 * Inserts a new subscription event or updates the renew count of a stored one, then reports it to Firebase.
 */
internal class SubEventSyncTask(
  private val context: Context,
  private val event: SubEvent,
) {
  suspend fun run() {
    val existingEvent = StatsUtils.getSubEvent(context, event.orderId)
    if (existingEvent != null) {
      // An unchanged renew count means a repeated delivery, so nothing is written or sent to
      // Firebase.
      if (event.renewCount != existingEvent.renewCount) {
        StatsUtils.updateSubEvent(context, event.orderId, event.renewCount)
        StatsUtils.sendSubEventToFirebase(event.renewCount)
      }
    } else {
      // An order id not yet stored is inserted and reported once with its current renew count.
      StatsUtils.insertSubEvent(context, event)
      StatsUtils.sendSubEventToFirebase(event.renewCount)
    }
  }
}
