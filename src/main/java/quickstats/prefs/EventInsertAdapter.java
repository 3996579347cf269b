/*
 * Inserts Event rows for Room by supplying the INSERT statement and binding each entity's six
 * columns in column order. It keeps the owning EventDao only to turn the event key into its stored
 * name.
 */
package quickstats.prefs;

import androidx.annotation.NonNull;
import androidx.room.EntityInsertionAdapter;
import androidx.sqlite.db.SupportSQLiteStatement;

import com.pelririx.android.stats.events.Event;
import com.pelririx.android.stats.storage.StatsDatabase;

@SuppressWarnings({"unchecked", "deprecation", "rawtypes"})
public final class EventInsertAdapter extends EntityInsertionAdapter<Event> {

  public final EventDao owner;

  public EventInsertAdapter(final EventDao owner, StatsDatabase database) {
    super(database);
    this.owner = owner;
  }

  @Override
  @NonNull
  public final String createQuery() {
    // nullif(?, 0) writes an id of 0 as NULL, while a nonzero id such as 42 is inserted as given.
    // OR ABORT makes a conflicting row throw and undoes the statement.
    return "INSERT OR ABORT INTO `Event` "
        + "(`id`,`event_name`,`event_id`,`time`,`cgid`,`optional_params`) "
        + "VALUES (nullif(?, 0),?,?,?,?,?)";
  }

  @Override
  public final void bind(@NonNull SupportSQLiteStatement smt, @NonNull Event entity) {
    // arg is the 1-based placeholder position, so binding order must follow the column list: id 1,
    // event_name 2, event_id 3, time 4, cgid 5, optional_params 6.
    int arg = 1;
    smt.bindLong(arg++, entity.getId());

    // A key with no stored name throws here, which rolls back the whole batch in EventDao.insert.
    final String eventName = owner.eventKeyToString(entity.getName());
    smt.bindString(arg++, eventName);

    if (entity.getEventId() == null) {
      smt.bindNull(arg++);
    } else {
      smt.bindString(arg++, entity.getEventId());
    }

    smt.bindLong(arg++, entity.getTime());

    if (entity.getCgid() == null) {
      smt.bindNull(arg++);
    } else {
      smt.bindString(arg++, entity.getCgid());
    }

    if (entity.getOptionalParams() == null) {
      smt.bindNull(arg);
    } else {
      smt.bindString(arg, entity.getOptionalParams());
    }
  }
}
