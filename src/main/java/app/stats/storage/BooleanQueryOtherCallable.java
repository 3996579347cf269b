package app.stats.storage;

import android.database.Cursor;

import androidx.room.RoomSQLiteQuery;
import androidx.room.util.DBUtil;

import java.util.concurrent.Callable;

import quickstats.prefs.EventStore;

/**
 * Same as BooleanQueryCallable, but runs against EventStore. Reads column 0 of the first row.
 */
public final class BooleanQueryOtherCallable implements Callable<Boolean> {
    public final EventStore database;

    public final RoomSQLiteQuery query;

    public BooleanQueryOtherCallable(final EventStore database, final RoomSQLiteQuery query) {
        this.database = database;
        this.query = query;
    }

    @Override
    public final Boolean call() {
        final Cursor _cursor = DBUtil.query(database.database, query, false, null);
        try {
            // Stays null for no rows or a NULL value. Any nonzero integer counts as true.
            Boolean _result = null;
            if (_cursor.moveToFirst()) {
                final Integer _tmp;
                if (_cursor.isNull(0)) {
                    _tmp = null;
                } else {
                    _tmp = (int) _cursor.getInt(0);
                }
                if (_tmp != null) {
                    _result = _tmp != 0;
                }
            }
            return _result;
        } finally {
            _cursor.close();
            // The query is released here, so it must not be reused afterwards.
            query.release();
        }
    }
}
