package app.stats.jobs

/**
 * Where PelririxStats.initialise has got to; dispatch calls reject NOT_INITIALISED only.
 */
enum class SdkState {
    NOT_INITIALISED,
    WAITING_FOR_CDO_ID,
    INITIALISED,
}
