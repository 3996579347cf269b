package quickstats.prefs;

/**
 * Empty marker type; carries no members.
 */
public interface StatsEventMarker {}
