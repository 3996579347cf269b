/*
 * Observes a lifecycle and, on each start, asks StatsUtils to add any missing DAU records using
 * the application context. Exceptions are logged and reported as a Firebase event instead of being
 * rethrown; stop events do nothing beyond the default.
 */
package tracking

import android.content.Context
import androidx.lifecycle.DefaultLifecycleObserver
import androidx.lifecycle.LifecycleOwner
import com.pelririx.android.stats.PelririxStats
import com.pelririx.android.stats.StatsUtils
import com.pelririx.android.stats.events.FirebaseStatBroadcast
import com.pelririx.android.stats.logging.loge
import com.pelririx.android.stats.logging.logd
import java.lang.ref.WeakReference

internal class DauLifecycleObserver(context: Context) : DefaultLifecycleObserver {
    /**
     * The weak reference lets the context be collected; once cleared, starts only write a debug
     * log.
     */
    private val appContext = WeakReference(context.applicationContext)

    override fun onStart(owner: LifecycleOwner) {
        super.onStart(owner)
        appContext.get()?.run {
            try {
                StatsUtils.addDausIfMissing(this)
            } catch (e: Exception) {
                loge(e) { e.describeError() }
                PelririxStats.sendFirebaseEvent(FirebaseStatBroadcast.EVENT_DAU_CAUGHT)
            }
        } ?: logNoContext()
    }

    override fun onStop(owner: LifecycleOwner) {
        super.onStop(owner)
    }

    private companion object {
        fun logNoContext() {
            logd {
                noContextMessage()
            }
        }

        /**
         * Uses a fixed message when the exception carries none.
         */
        fun Exception.describeError() = this.message ?: "ApplicationObserver onStart: exception"

        fun noContextMessage() =
            "onStart: no context. Can't send DAU"
    }
}
