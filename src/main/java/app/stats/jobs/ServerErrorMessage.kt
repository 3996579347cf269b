package app.stats.jobs

/** Log message for an unsuccessful server JSON response. */
internal object ServerErrorMessage : () -> String {
    /**
     * Fixed text, produced only when the logger calls invoke.
     */
    override fun invoke() = "Server JSON response not successful"
}
