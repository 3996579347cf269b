package app.stats.jobs

/** Log message for adding today's DAU plus synthetic DAUs. */
internal object DauAddMessage : () -> String {
    /**
     * Fixed wording that does not include the number of synthetic DAUs.
     */
    override fun invoke() =
        "addDausIfMissing: adding 1 DAU for today + synthetic DAU(s)"
}
