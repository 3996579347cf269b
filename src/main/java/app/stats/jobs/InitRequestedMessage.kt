/*
 * Supplies the fixed log text recorded when initialisation is requested.
 */
package app.stats.jobs

internal object InitRequestedMessage : () -> String {
	override fun invoke(): String = "init requested"
}
