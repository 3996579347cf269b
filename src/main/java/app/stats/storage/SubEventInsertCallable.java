/*
 * Inserts one SubEvent through the SubEventDaoImpl's insertAdapter inside a database transaction,
 * as a Callable that returns Kotlin's Unit.
 */
package app.stats.storage;

import com.pelririx.android.stats.events.SubEvent;

import java.util.concurrent.Callable;

import quickstats.prefs.SubEventDaoImpl;

import kotlin.Unit;

public final class SubEventInsertCallable implements Callable<Unit> {
    public final SubEventDaoImpl dao;

    public final SubEvent subEvent;

    public SubEventInsertCallable(final SubEventDaoImpl dao, final SubEvent subEvent) {
        this.dao = dao;
        this.subEvent = subEvent;
    }

    @Override
    public final Unit call() {
        // beginTransaction sits before the try, so endTransaction runs only for a transaction that
        // actually began; a failing insert leaves it unmarked and rolled back.
        dao.database.beginTransaction();
        try {
            dao.insertAdapter.insert(subEvent);
            dao.database.setTransactionSuccessful();
            return Unit.INSTANCE;
        } finally {
            dao.database.endTransaction();
        }
    }
}
