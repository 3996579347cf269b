package app.stats.tasks

import com.pelririx.android.stats.StatsUtils

/**
 * Resumes loading all in-app purchase events.
 */
internal class IapEventsContinuation(private val utils: StatsUtils) {
  /**
   * Passing null leaves the lookup without its usual argument.
   */
  suspend fun run() {
    utils.getAllIapEvents(null)
  }
}
