/*
 * Answers whether an order id is already recorded and inserts IapEvent rows. The work is handed to
 * NullableBooleanQuery and InsertIapEventCallable, which read the database and statement fields
 * held here. Both public methods run synchronously on the calling thread.
 */
package quickstats.prefs;

import androidx.room.RoomDatabase;
import androidx.room.RoomSQLiteQuery;

import com.pelririx.android.stats.events.IapEvent;

import com.pelririx.android.stats.storage.StatsDatabase;

@SuppressWarnings({"unchecked", "deprecation", "rawtypes"})
public final class IapEventDaoImpl implements IapEventDaoApi {

  public final RoomDatabase database;

  public final IapEventInsertAdapter iapEventInsertAdapter;

  public final IapEventDeleteStatement iapEventDeleteStatement;

  public IapEventDaoImpl(StatsDatabase database) {
    this.database = database;
    this.iapEventInsertAdapter = new IapEventInsertAdapter(database);
    this.iapEventDeleteStatement = new IapEventDeleteStatement(database);
  }

  @Override
  public boolean isIapEventExist(String orderId) {
    final RoomSQLiteQuery query = RoomSQLiteQuery.acquire(
        "SELECT EXISTS (SELECT 1 FROM iapevent WHERE order_id = ? LIMIT 1)", 1);
    // A null order id is bound as NULL, which never matches, so the answer is false.
    if (orderId == null) {
      query.bindNull(1);
    } else {
      query.bindString(1, orderId);
    }
    database.assertNotSuspendingTransaction();
    // EXISTS yields 0 or 1, which maps to false or true. Boolean.TRUE.equals also turns a null
    // result into false. The callable closes the cursor and releases the query.
    return Boolean.TRUE.equals(new NullableBooleanQuery(this, query).call());
  }

  @Override
  public void insertIapEvent(IapEvent event) {
    database.assertNotSuspendingTransaction();
    new InsertIapEventCallable(this, event).call();
  }
}
