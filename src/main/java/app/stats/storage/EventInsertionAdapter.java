/*
 * Binds an Event's fields to the positional parameters of the prepared INSERT for the Event table.
 * Room's EntityInsertionAdapter calls createQuery to prepare the statement and bind once per
 * entity; EventDaoImpl.insertEvents reaches it through its insertAdapter field. Event names are
 * written as the same enum-name strings that EventDaoImpl.__EventName_stringToEnum accepts.
 */
package app.stats.storage;

import androidx.room.EntityInsertionAdapter;
import androidx.sqlite.db.SupportSQLiteStatement;

import com.pelririx.android.stats.events.Event;
import com.pelririx.android.stats.events.InternalEventKey;
import com.pelririx.android.stats.storage.StatsDatabase;

public final class EventInsertionAdapter extends EntityInsertionAdapter<Event> {
    public final EventDaoImpl dao;

    public EventInsertionAdapter(final EventDaoImpl dao, final StatsDatabase db) {
        super(db);
        this.dao = dao;
    }

    @Override
    public String createQuery() {
        // nullif(?, 0) turns an id of 0 into NULL, while any other id, such as 42, is inserted as
        // given; OR ABORT makes a constraint violation fail this statement with an error.
        return "INSERT OR ABORT INTO `Event` (`id`,`event_name`,`event_id`,`time`,`cgid`,`optional_params`) VALUES (nullif(?, 0),?,?,?,?,?)";
    }

    @Override
    public void bind(final SupportSQLiteStatement statement, final Event entity) {
        // Parameter indexes are 1-based and follow the column order in createQuery: id,
        // event_name, event_id, time, cgid, optional_params.
        statement.bindLong(1, entity.getId());
        final InternalEventKey name = entity.getName();
        final String _tmpName;
        // A null name throws NullPointerException at the switch; the default branch catches any
        // InternalEventKey constant not listed here.
        switch (name) {
            case CUSTOM_REVENUE: _tmpName = "CUSTOM_REVENUE"; break;
            case PURCHASE_UPDATE: _tmpName = "PURCHASE_UPDATE"; break;
            case AD_PURCHASE_ERROR: _tmpName = "AD_PURCHASE_ERROR"; break;
            case AD_SUBSCRIPTION: _tmpName = "AD_SUBSCRIPTION"; break;
            case PRODUCTS: _tmpName = "PRODUCTS"; break;
            case AD_IMPRESSION: _tmpName = "AD_IMPRESSION"; break;
            case DAU: _tmpName = "DAU"; break;
            case PURCHASE_HISTORY: _tmpName = "PURCHASE_HISTORY"; break;
            case PURCHASE_CURRENT: _tmpName = "PURCHASE_CURRENT"; break;
            case AD_PURCHASE: _tmpName = "AD_PURCHASE"; break;
            case AD_CLICKED: _tmpName = "AD_CLICKED"; break;
            case AD_SUBSCRIPTION_ERROR: _tmpName = "AD_SUBSCRIPTION_ERROR"; break;
            case AD_IMPRESSION_ERROR: _tmpName = "AD_IMPRESSION_ERROR"; break;
            case AD_VIEWED: _tmpName = "AD_VIEWED"; break;
            default:
            throw new IllegalArgumentException("Can't convert enum to string, unknown enum value: " + name);
        }
        statement.bindString(2, _tmpName);
        // event_id, cgid and optional_params may be null and are then bound as SQL NULL instead of
        // through bindString.
        if (entity.getEventId() == null) {
            statement.bindNull(3);
        } else {
            statement.bindString(3, entity.getEventId());
        }
        // time, like id, is always bound as a long, so it is never stored as NULL.
        statement.bindLong(4, entity.getTime());
        if (entity.getCgid() == null) {
            statement.bindNull(5);
        } else {
            statement.bindString(5, entity.getCgid());
        }
        if (entity.getOptionalParams() == null) {
            statement.bindNull(6);
        } else {
            statement.bindString(6, entity.getOptionalParams());
        }
    }
}
