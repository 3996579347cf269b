package app.stats.storage;

import androidx.room.EntityInsertionAdapter;

import com.pelririx.android.stats.events.IapEvent;

import java.util.concurrent.Callable;

import kotlin.Unit;

/**
 * Inserts one IapEvent through AdDatabaseImpl's adapter in its own transaction.
 */
public final class IapEventInsertCallable implements Callable<Unit> {
    public final AdDatabaseImpl database;

    public final IapEvent event;

    public IapEventInsertCallable(final AdDatabaseImpl database, final IapEvent event) {
        this.database = database;
        this.event = event;
    }

    @Override
    public final Unit call() {
        database.roomDatabase.beginTransaction();
        try {
            ((EntityInsertionAdapter) database.insertAdapter).insert(event);
            // If the insert throws, this is skipped and endTransaction rolls the insert back.
            database.roomDatabase.setTransactionSuccessful();
            return Unit.INSTANCE;
        } finally {
            database.roomDatabase.endTransaction();
        }
    }
}
