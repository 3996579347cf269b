/*
 * Supplies the log text for skipping a stats request mid-dispatch.
 */
package app.stats.jobs

internal object StatsRequestSkipMessage : () -> String {
    override fun invoke(): String =
        "sendStatsRequest: currently dispatching. Wait until next round"
}
