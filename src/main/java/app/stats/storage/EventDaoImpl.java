/*
 * Writes Event rows into the StatsDatabase and converts stored event-name strings back into
 * InternalEventKey values. The constructor builds an insertion adapter bound to this dao, which
 * insertEvents drives inside one transaction. The name conversion is the reverse of the
 * enum-to-string switch in EventInsertionAdapter.bind, so the two lists must stay in step.
 */
package app.stats.storage;

import androidx.room.RoomDatabase;

import com.pelririx.android.stats.events.Event;
import com.pelririx.android.stats.events.InternalEventKey;
import com.pelririx.android.stats.storage.StatsDatabase;

import quickstats.prefs.EventDeleteAdapter;

public final class EventDaoImpl implements EventDao {
    public final RoomDatabase database;

    public final EventInsertionAdapter insertAdapter;

    public EventDaoImpl(final StatsDatabase db) {
        this.database = db;
        this.insertAdapter = new EventInsertionAdapter(this, db);
        new EventDeleteAdapter(db);
    }

    public final void insertEvents(final Event... events) {
        // Checked before beginTransaction so Room rejects this blocking call while a suspending
        // transaction is active on the thread.
        database.assertNotSuspendingTransaction();
        database.beginTransaction();
        // All events share one transaction: if any insert throws, setTransactionSuccessful is
        // skipped and endTransaction keeps none of them.
        try {
            insertAdapter.insert(events);
            database.setTransactionSuccessful();
        } finally {
            database.endTransaction();
        }
    }

    /**
     * Any unlisted string, including a lowercase form such as dau, throws
     * IllegalArgumentException; a null _value makes the string switch throw NullPointerException.
     */
    public static InternalEventKey __EventName_stringToEnum(final String _value) {
        switch (_value) {
            case "CUSTOM_REVENUE": return InternalEventKey.CUSTOM_REVENUE;
            case "PURCHASE_UPDATE": return InternalEventKey.PURCHASE_UPDATE;
            case "AD_PURCHASE_ERROR": return InternalEventKey.AD_PURCHASE_ERROR;
            case "AD_SUBSCRIPTION": return InternalEventKey.AD_SUBSCRIPTION;
            case "PRODUCTS": return InternalEventKey.PRODUCTS;
            case "AD_IMPRESSION": return InternalEventKey.AD_IMPRESSION;
            case "DAU": return InternalEventKey.DAU;
            case "PURCHASE_HISTORY": return InternalEventKey.PURCHASE_HISTORY;
            case "PURCHASE_CURRENT": return InternalEventKey.PURCHASE_CURRENT;
            case "AD_PURCHASE": return InternalEventKey.AD_PURCHASE;
            case "AD_CLICKED": return InternalEventKey.AD_CLICKED;
            case "AD_SUBSCRIPTION_ERROR": return InternalEventKey.AD_SUBSCRIPTION_ERROR;
            case "AD_IMPRESSION_ERROR": return InternalEventKey.AD_IMPRESSION_ERROR;
            case "AD_VIEWED": return InternalEventKey.AD_VIEWED;
            default:
            throw new IllegalArgumentException("Can't convert value to enum, unknown value: " + _value);
        }
    }
}
