/*
 * Inserts IapEvent rows, binding the id at position 1 and the order id at position 2.
 */
package quickstats.prefs;

import androidx.room.EntityInsertionAdapter;
import androidx.sqlite.db.SupportSQLiteStatement;

import com.pelririx.android.stats.events.IapEvent;
import com.pelririx.android.stats.storage.StatsDatabase;

@SuppressWarnings({"unchecked", "deprecation", "rawtypes"})
public final class IapEventInsertAdapter extends EntityInsertionAdapter<IapEvent> {

  public IapEventInsertAdapter(StatsDatabase database) {
    super(database);
  }

  @Override
  public final String createQuery() {
    // nullif writes an id of 0 as NULL; a row that conflicts with an existing one aborts with an
    // exception.
    return "INSERT OR ABORT INTO `IapEvent` (`id`,`order_id`) VALUES "
        + "(nullif(?, 0),?)";
  }

  @Override
  public final void bind(
      SupportSQLiteStatement smt, IapEvent entity) {
    smt.bindLong(1, entity.getId());

    // A null order id is stored as SQL NULL rather than failing the bind.
    if (entity.getOrderId() == null) {
      smt.bindNull(2);
    } else {
      smt.bindString(2, entity.getOrderId());
    }
  }
}
