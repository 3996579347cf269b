package app.stats.tasks

import android.content.Context
import com.pelririx.android.stats.StatsUtils
import com.pelririx.android.stats.events.IapEvent

/**
 * Stores an in-app purchase event unless one with the same order id is already stored.
 */
internal class IapEventInsertTask(
  private val context: Context,
  private val orderId: String?,
) {
  suspend fun run() {
    val eventStore = StatsUtils.getDb(context).iapEventStore()
    // The existence check keeps order ids unique, so a repeated purchase callback stores nothing
    // new; two concurrent runs could both pass it.
    if (!eventStore.isIapEventExist(orderId)) {
      eventStore.insertIapEvent(IapEvent(orderId = orderId))
    }
  }
}
