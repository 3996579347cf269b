package quickstats.prefs;

import androidx.room.RoomDatabase;

import com.pelririx.android.stats.storage.StatsDatabase;

/**
 * Holds the database and the IapEvent insert and delete statements the callables use.
 */
@SuppressWarnings({"unchecked", "deprecation", "rawtypes"})
public final class EventStore implements EventStoreApi {

  public final RoomDatabase database;

  public final IapEventInsertAdapter iapEventInsertAdapter;

  public final IapEventDeleteStatement iapEventDeleteStatement;

  public EventStore(StatsDatabase database) {
    this.database = database;
    // Both statements are built once here and shared, so callers acquire and release them rather
    // than keep them.
    this.iapEventInsertAdapter = new IapEventInsertAdapter(database);
    this.iapEventDeleteStatement = new IapEventDeleteStatement(database);
  }
}
