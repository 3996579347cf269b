package quickstats.prefs;

/**
 * Empty contract implemented by EventStore.
 */
public interface EventStoreApi {

}
