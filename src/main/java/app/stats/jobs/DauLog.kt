/*
 * Supplies, when invoked, a fixed log line about adding one non-synthetic DAU.
 */
package app.stats.jobs

private object DauLog : (() -> String) {
    override fun invoke() = "addDausIfMissing: adding 1 DAU as synthetic = false"
}
