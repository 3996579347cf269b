/*
 * Supplies log text for returning early outside the main process.
 */
package app.stats.jobs

internal object NotMainProcessMessage : () -> String {
    override fun invoke(): String = "Not main process, returning"
}
