package app.stats.tasks

import com.pelririx.android.stats.StatsUtils

/**
 * Resumes loading a single subscription event.
 */
internal class SubEventContinuation(private val utils: StatsUtils) {
  /**
   * Both arguments are passed as null here.
   */
  suspend fun run() {
    utils.getSubEvent(null, null)
  }
}
