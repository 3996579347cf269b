package quickstats.prefs;

/**
 * IAP event contract implemented by IapEventDaoImpl.
 */
public interface IapEventDaoApi {
  boolean isIapEventExist(String orderId);

  void insertIapEvent(com.pelririx.android.stats.events.IapEvent event);
}
