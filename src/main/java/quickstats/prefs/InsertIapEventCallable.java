/*
 * Inserts one IapEvent in its own transaction through the DAO's insert adapter.
 */
package quickstats.prefs;

import com.pelririx.android.stats.events.IapEvent;

import java.util.concurrent.Callable;

import kotlin.Unit;

@SuppressWarnings({"unchecked", "deprecation"})
public final class InsertIapEventCallable implements Callable<Unit> {

  public final IapEvent event;

  public final IapEventDaoImpl store;

  public InsertIapEventCallable(IapEventDaoImpl store, IapEvent event) {
    this.store = store;
    this.event = event;
  }

  @Override
  public final Unit call() {
    store.database.beginTransaction();
    try {
      store.iapEventInsertAdapter.insert(event);
      // Reached only if the insert didn't throw; otherwise endTransaction rolls the insert back.
      store.database.setTransactionSuccessful();
      return Unit.INSTANCE;
    } finally {
      store.database.endTransaction();
    }
  }
}
