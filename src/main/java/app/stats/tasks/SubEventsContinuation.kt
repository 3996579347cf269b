package app.stats.tasks

import com.pelririx.android.stats.StatsUtils

/**
 * Resumes loading all subscription events.
 */
internal class SubEventsContinuation(private val utils: StatsUtils) {
  /**
   * Passing null leaves the lookup without its usual argument.
   */
  suspend fun run() {
    utils.getAllSubEvents(null)
  }
}
