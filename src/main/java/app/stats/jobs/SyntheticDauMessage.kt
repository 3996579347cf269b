/*
 * Lazily formats a log line reporting how many synthetic DAUs are added.
 */
package app.stats.jobs

class SyntheticDauMessage(private val count: Int) : () -> String {
    override fun invoke() = "adding $count synthetic DAUs"
}
