/*
 * Packages one IapEvent insert as a Callable returning Kotlin's Unit, using the dao's database and
 * iapEventInsertAdapter fields.
 */
package app.stats.storage;

import com.pelririx.android.stats.events.IapEvent;

import java.util.concurrent.Callable;

import quickstats.prefs.IapEventDaoImpl;

import kotlin.Unit;

/**
 * Inserts one IapEvent through IapEventDaoImpl's adapter in its own transaction.
 */
public final class IapEventInsertCallable implements Callable<Unit> {
    public final IapEventDaoImpl dao;

    public final IapEvent event;

    public IapEventInsertCallable(final IapEventDaoImpl dao, final IapEvent event) {
        this.dao = dao;
        this.event = event;
    }

    @Override
    public final Unit call() {
        dao.database.beginTransaction();
        try {
            dao.iapEventInsertAdapter.insert(event);
            // If insert throws, setTransactionSuccessful is skipped and endTransaction rolls the
            // insert back before the exception propagates.
            dao.database.setTransactionSuccessful();
            return Unit.INSTANCE;
        } finally {
            dao.database.endTransaction();
        }
    }
}
