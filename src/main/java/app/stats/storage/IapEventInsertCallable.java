package app.stats.storage;

import androidx.room.EntityInsertionAdapter;

import com.pelririx.android.stats.events.IapEvent;

import java.util.concurrent.Callable;

import quickstats.prefs.EventStore;

import kotlin.Unit;

/**
 * Inserts one IapEvent through EventStore's adapter in its own transaction.
 */
public final class IapEventInsertCallable implements Callable<Unit> {
    public final EventStore database;

    public final IapEvent event;

    public IapEventInsertCallable(final EventStore database, final IapEvent event) {
        this.database = database;
        this.event = event;
    }

    @Override
    public final Unit call() {
        database.database.beginTransaction();
        try {
            ((EntityInsertionAdapter) database.iapEventInsertAdapter).insert(event);
            // If the insert throws, this is skipped and endTransaction rolls the insert back.
            database.database.setTransactionSuccessful();
            return Unit.INSTANCE;
        } finally {
            database.database.endTransaction();
        }
    }
}
