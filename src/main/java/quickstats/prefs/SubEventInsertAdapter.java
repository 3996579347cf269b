/*
 * Inserts SubEvent rows, binding id, order id and renew count in that order.
 */
package quickstats.prefs;

import androidx.annotation.NonNull;
import androidx.room.EntityInsertionAdapter;
import androidx.sqlite.db.SupportSQLiteStatement;

import com.pelririx.android.stats.events.SubEvent;
import com.pelririx.android.stats.storage.StatsDatabase;

@SuppressWarnings({"unchecked", "deprecation", "rawtypes"})
public final class SubEventInsertAdapter extends EntityInsertionAdapter<SubEvent> {

  public SubEventInsertAdapter(StatsDatabase database) {
    super(database);
  }

  @Override
  @NonNull
  public final String createQuery() {
    // nullif writes an id of 0 as NULL; OR ABORT makes a conflicting row throw and undoes the
    // statement.
    return "INSERT OR ABORT INTO `SubEvent` (`id`,`order_id`,`renew_count`) VALUES "
        + "(nullif(?, 0),?,?)";
  }

  @Override
  public final void bind(@NonNull SupportSQLiteStatement smt, @NonNull SubEvent entity) {
    int arg = 1;
    smt.bindLong(arg++, entity.getId());

    // A null order id is stored as NULL, while renew_count is always bound as a number at the last
    // position.
    if (entity. getOrderId() == null) {
      smt.bindNull(arg++);
    } else {
      smt.bindString(arg++, entity. getOrderId());
    }

    smt.bindLong(arg, entity.getRenewCount());
  }
}
