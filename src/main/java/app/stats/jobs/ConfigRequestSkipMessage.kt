/*
 * Supplies the log text for skipping a config request mid-dispatch.
 */
package app.stats.jobs

internal object ConfigRequestSkipMessage : () -> String {
    override fun invoke(): String =
        "sendConfigRequest: currently dispatching. Wait until next round"
}
