/*
 * Observes the lifecycle and, on each start event, asks StatsUtils to add any missing DAU records.
 * Failures are logged and reported as a Firebase event instead of being thrown.
 */
package app.stats.core

import android.content.Context
import androidx.lifecycle.DefaultLifecycleObserver
import androidx.lifecycle.LifecycleOwner
import com.pelririx.android.stats.PelririxStats
import com.pelririx.android.stats.StatsUtils
import com.pelririx.android.stats.events.FirebaseStatBroadcast
import com.pelririx.android.stats.logging.loge
import java.lang.ref.WeakReference

class DauLifecycleObserver(context: Context) : DefaultLifecycleObserver {
    /**
     * Holds the application context weakly.
     */
    private val contextRef = WeakReference(context.applicationContext)

    override fun onStart(owner: LifecycleOwner) {
        super.onStart(owner)
        // When the context has been collected, returns before any DAU work. Nothing is retried
        // until the next start event.
        val context = contextRef.get() ?: run {
            NoContextLogAction.fallbackCode
            return
        }
        try {
            StatsUtils.addDausIfMissing(context)
        } catch (e: Exception) {
            loge(e, DauExceptionMessage(e))
            PelririxStats.sendFirebaseEvent(FirebaseStatBroadcast.EVENT_DAU_CAUGHT)
        }
    }

    override fun onStop(owner: LifecycleOwner) {
        super.onStop(owner)
    }
}
