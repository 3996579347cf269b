/*
 * Runs a Room query against the SubEventDaoImpl's database and turns column 0 of the first row
 * into a Boolean, with any nonzero integer meaning true.
 */
package app.stats.storage;

import android.database.Cursor;

import androidx.room.RoomSQLiteQuery;
import androidx.room.util.DBUtil;

import java.util.concurrent.Callable;

import quickstats.prefs.SubEventDaoImpl;

public final class BooleanQueryCallable implements Callable<Boolean> {
    public final SubEventDaoImpl dao;

    public final RoomSQLiteQuery query;

    public BooleanQueryCallable(final SubEventDaoImpl dao, final RoomSQLiteQuery query) {
        this.dao = dao;
        this.query = query;
    }

    @Override
    public final Boolean call() {
        final Cursor _cursor = DBUtil.query(dao.database, query, false, null);
        try {
            Boolean _result = null;
            // With no rows, or a NULL in column 0, the result stays null rather than false; a
            // stored 2 yields true.
            if (_cursor.moveToFirst()) {
                final Integer _tmp;
                if (_cursor.isNull(0)) {
                    _tmp = null;
                } else {
                    _tmp = _cursor.getInt(0);
                }
                if (_tmp != null) {
                    _result = _tmp != 0;
                }
            }
            return _result;
        } finally {
            // Runs whether or not reading threw, so the cursor is closed and the query released
            // after every call.
            _cursor.close();
            query.release();
        }
    }
}
