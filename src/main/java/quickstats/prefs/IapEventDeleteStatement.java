/*
 * Supplies the delete-by-order-id SQL for Room's shared statement, which DeleteIapEventCallable
 * acquires, binds at position 1 and releases.
 */
package quickstats.prefs;

import androidx.room.SharedSQLiteStatement;

import com.pelririx.android.stats.storage.StatsDatabase;

@SuppressWarnings({"unchecked", "deprecation"})
public final class IapEventDeleteStatement extends SharedSQLiteStatement {

  public IapEventDeleteStatement(StatsDatabase database) {
    super(database);
  }

  @Override
  public final String createQuery() {
    return "DELETE FROM iapevent WHERE order_id = ?";
  }
}
