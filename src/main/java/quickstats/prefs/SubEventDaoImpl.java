package quickstats.prefs;

import androidx.room.RoomDatabase;
import androidx.room.SharedSQLiteStatement;

import com.pelririx.android.stats.storage.StatsDatabase;

/**
 * Holds the database and the SubEvent insert, delete and update statements the callables use.
 */
@SuppressWarnings({"unchecked", "deprecation", "rawtypes"})
public final class SubEventDaoImpl implements SubEventDaoApi {

  public final RoomDatabase database;

  public final SubEventInsertAdapter insertAdapter;

  /**
   * Deletes SubEvent rows by order_id.
   */
  public final SharedSQLiteStatement deleteStatement;

  /**
   * Sets renew_count (slot 1) of the rows with order_id (slot 2).
   */
  public final SharedSQLiteStatement updateStatement;

  public SubEventDaoImpl(StatsDatabase database) {
    this.database = database;
    this.insertAdapter = new SubEventInsertAdapter(database);
    this.deleteStatement = new SharedSQLiteStatement(database) {
      @Override
      public String createQuery() {
        return "DELETE FROM subevent WHERE order_id = ?";
      }
    };
    this.updateStatement = new SharedSQLiteStatement(database) {
      @Override
      public String createQuery() {
        return "UPDATE subevent SET renew_count = ? WHERE order_id = ?";
      }
    };
  }
}
