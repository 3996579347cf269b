/*
 * Reads the first column of the first row as a three-way Boolean: nonzero is true, 0 is false, and
 * NULL or an empty result is null.
 */
package quickstats.prefs;

import android.database.Cursor;

import androidx.room.RoomSQLiteQuery;
import androidx.room.util.DBUtil;

import java.util.concurrent.Callable;

@SuppressWarnings({"unchecked", "deprecation"})
public final class NullableBooleanQuery implements Callable<Boolean> {

  public final RoomSQLiteQuery query;

  public final IapEventDaoImpl store;

  public NullableBooleanQuery(IapEventDaoImpl store, RoomSQLiteQuery query) {
    this.store = store;
    this.query = query;
  }

  @Override
  public final Boolean call() {
    Boolean result = null;
    Cursor cursor = DBUtil.query(store.database, query, false, null);
    try {
      if (cursor.moveToFirst()) {
        Integer tmp;
        if (cursor.isNull(0)) {
          tmp = null;
        } else {
          tmp = cursor.getInt(0);
        }
        if (tmp == null) {
          result = null;
        } else {
          // For example, EXISTS returning 1 gives true and 0 gives false.
          result = (tmp != 0);
        }
      }
      return result;
    } finally {
      // The query goes back to Room's pool after the cursor closes, even when reading throws.
      cursor.close();
      query.release();
    }
  }
}
