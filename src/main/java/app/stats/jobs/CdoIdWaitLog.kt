package app.stats.jobs

/**
 * Message supplier for waiting on the CDO client id before init.
 */
internal object CdoIdWaitLog : () -> String {
    override fun invoke(): String = "waiting for the CDO client id before init"
}
