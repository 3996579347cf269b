package quickstats.prefs;

/**
 * Empty contract implemented by EventDao.
 */
public interface EventDaoApi {

}
