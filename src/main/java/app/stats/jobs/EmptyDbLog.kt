/*
 * Supplies the log line for skipping a stats upload when the database is empty.
 */
package app.stats.jobs

private object EmptyDbLog : () -> String {
    override fun invoke() = "generateStatsRequest: Not sending stats as DB is empty"
}
