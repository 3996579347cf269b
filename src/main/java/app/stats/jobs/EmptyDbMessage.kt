package app.stats.jobs

/** Log message for skipping stats while the DB is empty. */
internal object EmptyDbMessage : () -> String {
    /**
     * Fixed text, produced only when the logger calls invoke.
     */
    override fun invoke() = "generateStatsRequest: Not sending stats as DB is empty"
}
