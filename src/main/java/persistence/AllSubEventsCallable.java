/*
 * Runs a prepared SubEvent query on the DAO's database and turns each cursor row into a SubEvent,
 * in cursor order.
 */
package persistence;

import android.database.Cursor;

import androidx.room.RoomSQLiteQuery;
import androidx.room.util.CursorUtil;
import androidx.room.util.DBUtil;

import com.pelririx.android.stats.events.SubEvent;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;

import quickstats.prefs.SubEventDaoImpl;

/**
 * Loads every SubEvent row matched by the query into a list.
 */
public final class AllSubEventsCallable implements Callable<List<SubEvent>> {

  public final SubEventDaoImpl dao;

  public final RoomSQLiteQuery query;

  public AllSubEventsCallable(SubEventDaoImpl dao, RoomSQLiteQuery query) {
    this.dao = dao;
    this.query = query;
  }

  @Override
  public final List<SubEvent> call() {
    final Cursor cursor = DBUtil.query(dao.database, query, false, null);
    try {
      // Column indexes are looked up once by name; a missing column throws before any row is read.
      final int indexId = CursorUtil.getColumnIndexOrThrow(cursor, "id");
      final int indexOrderId = CursorUtil.getColumnIndexOrThrow(cursor, "order_id");
      final int indexRenewCount = CursorUtil.getColumnIndexOrThrow(cursor, "renew_count");
      // Sized from the row count; no rows give an empty list, never null.
      final List<SubEvent> result = new ArrayList<>(cursor.getCount());
      while (cursor.moveToNext()) {
        result.add(new SubEvent(cursor.getInt(indexId), cursor.getString(indexOrderId),
            cursor.getInt(indexRenewCount)));
      }
      return result;
    } finally {
      // Closing and releasing in finally hands the query back to Room even when mapping throws, so
      // the query must not be used again after call.
      cursor.close();
      query.release();
    }
  }
}
