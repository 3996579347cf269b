/*
 * Runs a caller-supplied Room query and returns its first row as a SubEvent, or null when no row
 * comes back. Column indexes are found by the names id, order_id and renew_count, so the query
 * must select all three.
 */
package quickstats.prefs;

import android.database.Cursor;

import androidx.room.RoomSQLiteQuery;
import androidx.room.util.CursorUtil;
import androidx.room.util.DBUtil;

import com.pelririx.android.stats.events.SubEvent;

import java.util.concurrent.Callable;

@SuppressWarnings({"unchecked", "deprecation"})
public final class SubEventQuery implements Callable<SubEvent> {

  public final RoomSQLiteQuery query;

  public final SubEventDaoImpl holder;

  public SubEventQuery(SubEventDaoImpl dao, RoomSQLiteQuery query) {
    holder = dao;
    this.query = query;
  }

  @Override
  public final SubEvent call() {
    SubEvent result = null;
    final Cursor cursor = DBUtil.query(holder.database, query, false, null);
    try {
      final int indexId = CursorUtil.getColumnIndexOrThrow(cursor, "id");
      final int indexOrderId = CursorUtil.getColumnIndexOrThrow(cursor, "order_id");
      final int indexRenewCount = CursorUtil.getColumnIndexOrThrow(cursor, "renew_count");

      // Rows after the first are ignored.
      if (cursor.moveToFirst()) {
        String orderId;
        if (cursor.isNull(indexOrderId)) {
          orderId = null;
        } else {
          orderId = cursor.getString(indexOrderId);
        }
        result = new SubEvent(cursor.getInt(indexId), orderId, cursor.getInt(indexRenewCount));
      }
      return result;
    } finally {
      // The cursor and query are released even if mapping the row throws.
      cursor.close();
      query.release();
    }
  }
}
