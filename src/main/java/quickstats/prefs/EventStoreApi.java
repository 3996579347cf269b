package quickstats.prefs;

/**
 * IAP event contract implemented by EventStore.
 */
public interface EventStoreApi {
  boolean isIapEventExist(String orderId);

  void insertIapEvent(com.pelririx.android.stats.events.IapEvent event);
}
