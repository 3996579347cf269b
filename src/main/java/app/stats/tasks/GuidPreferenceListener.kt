package app.stats.tasks

import android.content.SharedPreferences
import com.pelririx.android.stats.StatsUtils
import kotlin.coroutines.Continuation
import kotlin.coroutines.resume

/**
 * Waits for the configuration GUID to get the expected prefix, then stops listening and resumes with it.
 */
internal class GuidPreferenceListener(
  private val preferences: SharedPreferences,
  private val continuation: Continuation<String>,
) : SharedPreferences.OnSharedPreferenceChangeListener {

  override fun onSharedPreferenceChanged(sharedPreferences: SharedPreferences, key: String?) {
    // Changes to any other key are ignored, and a removed key arrives as null.
    if (key != null && key == "cfgGuid") {
      val guid = sharedPreferences.getString(key, "") ?: ""
      // A GUID without the prefix, including a missing one read as empty, keeps the listener
      // waiting.
      if (guid.startsWith("b1-")) {
        // Unregistering before resuming matters: a continuation may be resumed only once, so a
        // later matching change must not reach it again.
        preferences.unregisterOnSharedPreferenceChangeListener(StatsUtils.cdoSharedPreferenceChangeListener)
        continuation.resume(guid)
      }
    }
  }
}
