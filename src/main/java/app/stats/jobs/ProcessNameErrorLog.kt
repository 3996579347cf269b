/*
 * Uses the exception's message as the log line, or a fixed fallback when that message is null.
 */
package app.stats.jobs

private class ProcessNameErrorLog(
    private val ex: Exception
) : () -> String {
    override fun invoke() = ex.message ?: "getProcessName: exception"
}
