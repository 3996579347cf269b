package quickstats.prefs;

/**
 * Insert contract implemented by EventDao.
 */
public interface EventDaoApi {
  void insert(com.pelririx.android.stats.events.Event... events);
}
