package app.stats.storage;

import androidx.room.EntityInsertionAdapter;

import com.pelririx.android.stats.events.SubEvent;

import java.util.concurrent.Callable;

import quickstats.prefs.SubEventDaoImpl;

import kotlin.Unit;

/**
 * Inserts one SubEvent in its own transaction. It returns Unit so callers can run it as a
 * Callable.
 */
public final class SubEventInsertCallable implements Callable<Unit> {
    public final SubEventDaoImpl database;

    public final SubEvent subEvent;

    public SubEventInsertCallable(final SubEventDaoImpl database, final SubEvent subEvent) {
        this.database = database;
        this.subEvent = subEvent;
    }

    @Override
    public final Unit call() {
        database.database.beginTransaction();
        try {
            ((EntityInsertionAdapter) database.insertAdapter).insert(subEvent);
            // If the insert throws, this is skipped and endTransaction rolls the insert back.
            database.database.setTransactionSuccessful();
            return Unit.INSTANCE;
        } finally {
            database.database.endTransaction();
        }
    }
}
