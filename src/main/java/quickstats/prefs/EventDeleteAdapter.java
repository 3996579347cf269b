/*
 * Deletes one Event row by primary key: Room runs the query from createQuery, and bind fills its
 * single placeholder with the entity's id.
 */
package quickstats.prefs;

import androidx.annotation.NonNull;
import androidx.room.EntityDeletionOrUpdateAdapter;
import androidx.sqlite.db.SupportSQLiteStatement;

import com.pelririx.android.stats.events.Event;
import com.pelririx.android.stats.storage.StatsDatabase;

@SuppressWarnings({"unchecked", "deprecation", "rawtypes"})
public final class EventDeleteAdapter extends EntityDeletionOrUpdateAdapter<Event> {

  public EventDeleteAdapter(StatsDatabase database) {
    super(database);
  }

  @NonNull
  @Override
  public final String createQuery() {
    return "DELETE FROM `Event` WHERE `id` = ?";
  }

  @Override
  public final void bind(@NonNull SupportSQLiteStatement smt, @NonNull Event entity) {
    // Only the id is bound; the entity's other fields play no part in the delete.
    smt.bindLong(1, entity.getId());
  }
}
