/*
 * Runs a caller-supplied Room query and maps every row into an IapEvent built from the id and
 * order_id columns, returning them in cursor order. The query must select both columns under those
 * names.
 */
package quickstats.prefs;

import android.database.Cursor;

import androidx.room.RoomSQLiteQuery;
import androidx.room.util.CursorUtil;
import androidx.room.util.DBUtil;

import com.pelririx.android.stats.events.IapEvent;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;

@SuppressWarnings({"unchecked", "deprecation"})
public final class IapEventListQuery implements Callable<List<IapEvent>> {

  public final RoomSQLiteQuery query;

  public final IapEventDaoImpl store;

  public IapEventListQuery(IapEventDaoImpl store, RoomSQLiteQuery query) {
    this.store = store;
    this.query = query;
  }

  @Override
  public final List<IapEvent> call() {
    List<IapEvent> result;
    final Cursor cursor = DBUtil.query(store.database, query, false, null);
    try {
      // Columns are looked up by name, so their order in the query doesn't matter; a missing
      // column throws before any row is read.
      final int indexId = CursorUtil.getColumnIndexOrThrow(cursor, "id");
      final int indexOrderId = CursorUtil.getColumnIndexOrThrow(cursor, "order_id");

      // An empty result gives an empty list, never null.
      result = new ArrayList<>(cursor.getCount());
      while (cursor.moveToNext()) {
        String orderId;
        if (cursor.isNull(indexOrderId)) {
          orderId = null;
        } else {
          orderId = cursor.getString(indexOrderId);
        }
        IapEvent item = new IapEvent(cursor.getInt(indexId), orderId);
        result.add(item);
      }
      return result;
    } finally {
      // The cursor is closed and the query released even on failure, so the query must not be used
      // again after call returns.
      cursor.close();
      query.release();
    }
  }
}
