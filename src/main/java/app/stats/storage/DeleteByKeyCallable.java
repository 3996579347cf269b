package app.stats.storage;

import androidx.room.SharedSQLiteStatement;
import androidx.sqlite.db.SupportSQLiteStatement;

import java.util.concurrent.Callable;

import quickstats.prefs.SubEventDaoImpl;

import kotlin.Unit;

/**
 * Runs the database's shared delete statement for one key inside its own transaction.
 */
public final class DeleteByKeyCallable implements Callable<Unit> {
    public final SubEventDaoImpl database;

    public final String key;

    public DeleteByKeyCallable(final SubEventDaoImpl database, final String key) {
        this.database = database;
        this.key = key;
    }

    @Override
    public final Unit call() {
        // The shared statement is reused across calls, so it must be released on every path.
        final SupportSQLiteStatement _stmt = ((SharedSQLiteStatement) database.sharedStatement).acquire();
        final String _tmp = key;
        if (_tmp == null) {
            _stmt.bindNull(1);
        } else {
            _stmt.bindString(1, _tmp);
        }
        // The statement is released even when the transaction cannot be started or ended.
        try {
            database.database.beginTransaction();
            try {
                _stmt.executeUpdateDelete();
                // Without this mark, endTransaction rolls the delete back.
                database.database.setTransactionSuccessful();
                return Unit.INSTANCE;
            } finally {
                database.database.endTransaction();
            }
        } finally {
            ((SharedSQLiteStatement) database.sharedStatement).release(_stmt);
        }
    }
}
