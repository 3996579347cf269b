/*
 * Inserts an IapEvent for orderId, which may be null, only when the store reports none exists for
 * it yet.
 */
package app.stats.jobs

import android.content.Context
import com.pelririx.android.stats.StatsUtils
import com.pelririx.android.stats.events.IapEvent

internal suspend fun iapEventInserter(context: Context, orderId: String?) {
    val iapEventDao = StatsUtils.getDb(context).iapEventStore()
    if (!iapEventDao.isIapEventExist(orderId)) {
        iapEventDao.insertIapEvent(IapEvent(orderId = orderId))
    }
}
