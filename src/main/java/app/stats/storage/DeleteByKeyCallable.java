package app.stats.storage;

import androidx.sqlite.db.SupportSQLiteStatement;

import java.util.concurrent.Callable;

import quickstats.prefs.SubEventDaoImpl;

import kotlin.Unit;

/**
 * Runs the dao's shared delete statement for one key inside its own transaction.
 */
public final class DeleteByKeyCallable implements Callable<Unit> {
    public final SubEventDaoImpl dao;

    public final String key;

    public DeleteByKeyCallable(final SubEventDaoImpl dao, final String key) {
        this.dao = dao;
        this.key = key;
    }

    @Override
    public final Unit call() {
        // The shared statement is reused across calls, so it must be released on every path.
        final SupportSQLiteStatement _stmt = dao.deleteStatement.acquire();
        if (key == null) {
            _stmt.bindNull(1);
        } else {
            _stmt.bindString(1, key);
        }
        // The statement is released even when the transaction cannot be started or ended.
        try {
            dao.database.beginTransaction();
            try {
                _stmt.executeUpdateDelete();
                // Without this mark, endTransaction rolls the delete back.
                dao.database.setTransactionSuccessful();
                return Unit.INSTANCE;
            } finally {
                dao.database.endTransaction();
            }
        } finally {
            dao.deleteStatement.release(_stmt);
        }
    }
}
