package quickstats.prefs;

/**
 * Type of the SubEvent DAO; declares no members.
 */
public interface SubEventDaoApi {}
