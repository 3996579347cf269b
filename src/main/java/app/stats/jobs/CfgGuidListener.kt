/*
 * Bridges a SharedPreferences change callback into a suspended coroutine waiting for a config guid
 * string.
 */
package app.stats.jobs

import android.content.SharedPreferences
import com.pelririx.android.stats.StatsUtils
import kotlin.coroutines.Continuation
import kotlin.coroutines.resume

// Resumes once a "b1-" prefixed cfgGuid has been stored, then stops listening.
class CfgGuidListener(
    private val preferences: SharedPreferences,
    private val continuation: Continuation<String>
) : SharedPreferences.OnSharedPreferenceChangeListener {
    override fun onSharedPreferenceChanged(preferences: SharedPreferences, key: String?) {
        if (key != null && key == "cfgGuid") {
            // A missing value becomes an empty string, which fails the prefix check, so waiting
            // continues.
            val cfgGuid = preferences.getString(key, "") ?: ""
            if (cfgGuid.startsWith("b1-")) {
                // Listening stops before resuming because a continuation may be resumed only once.
                this.preferences.unregisterOnSharedPreferenceChangeListener(StatsUtils.cdoSharedPreferenceChangeListener)
                continuation.resume(cfgGuid)
            }
        }
    }
}
