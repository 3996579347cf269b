/*
 * Stores Event rows through Room. insert writes one or more events in a single transaction through
 * EventInsertAdapter, and the two switch methods map InternalEventKey values to the names kept in
 * the event_name column and back. The insert adapter calls eventKeyToString while binding each
 * row, so both switches must list the same keys. A key missing from either one throws
 * IllegalArgumentException in that direction.
 */
package quickstats.prefs;

import androidx.room.RoomDatabase;

import com.pelririx.android.stats.events.Event;
import com.pelririx.android.stats.events.InternalEventKey;
import com.pelririx.android.stats.storage.StatsDatabase;

/**
 * See {@link com.pelririx.android.stats.events.Event}
 */
public final class EventDao implements EventDaoApi {

  public final RoomDatabase database;

  public final EventInsertAdapter eventInsertAdapter;

  public EventDao(StatsDatabase database) {
    this.database = database;
    this.eventInsertAdapter = new EventInsertAdapter(this, database);
    new EventDeleteAdapter(database);
  }

  @Override
  public final void insert(Event... events) {
    // Room rejects this blocking call inside a suspending transaction. The explicit begin/end
    // wraps every event, so a failure on any one rolls back the whole batch.
    database.assertNotSuspendingTransaction();
    database.beginTransaction();
    try {
      eventInsertAdapter.insert(events);
      database.setTransactionSuccessful();
    } finally {
      database.endTransaction();
    }
  }

  // -- Data type converters --

  /**
   * Converts the key to the name stored in the event table.
   */
  String eventKeyToString(InternalEventKey key) {
    // Each stored name is spelled exactly like its enum constant, e.g. PURCHASE_UPDATE becomes
    // "PURCHASE_UPDATE".
    switch (key) {
      case AD_VIEWED:
        return "AD_VIEWED";
      case PURCHASE_UPDATE:
        return "PURCHASE_UPDATE";
      case PURCHASE_CURRENT:
        return "PURCHASE_CURRENT";
      case PURCHASE_HISTORY:
        return "PURCHASE_HISTORY";
      case PRODUCTS:
        return "PRODUCTS";
      case CUSTOM_REVENUE:
        return "CUSTOM_REVENUE";
      case DAU:
        return "DAU";
      case AD_CLICKED:
        return "AD_CLICKED";
      case AD_IMPRESSION:
        return "AD_IMPRESSION";
      case AD_IMPRESSION_ERROR:
        return "AD_IMPRESSION_ERROR";
      case AD_PURCHASE:
        return "AD_PURCHASE";
      case AD_PURCHASE_ERROR:
        return "AD_PURCHASE_ERROR";
      case AD_SUBSCRIPTION:
        return "AD_SUBSCRIPTION";
      case AD_SUBSCRIPTION_ERROR:
        return "AD_SUBSCRIPTION_ERROR";
    }

    // Reached for any constant not listed above; a null key instead throws NullPointerException at
    // the switch.
    throw new IllegalArgumentException(
        "Can't convert enum to string, unknown enum value: "
            + key);
  }

  /**
   * Converts a name stored in the event table back to its key.
   */
  public static InternalEventKey fromName(String key) {
    // The inverse of eventKeyToString. Matching is exact and case-sensitive, so "dau" or " DAU"
    // throws below, and a null name throws NullPointerException at the switch.
    switch (key) {
      case "AD_VIEWED":
        return InternalEventKey.AD_VIEWED;
      case "PURCHASE_UPDATE":
        return InternalEventKey.PURCHASE_UPDATE;
      case "PURCHASE_CURRENT":
        return InternalEventKey.PURCHASE_CURRENT;
      case "PURCHASE_HISTORY":
        return InternalEventKey.PURCHASE_HISTORY;
      case "PRODUCTS":
        return InternalEventKey.PRODUCTS;
      case "CUSTOM_REVENUE":
        return InternalEventKey.CUSTOM_REVENUE;
      case "DAU":
        return InternalEventKey.DAU;
      case "AD_IMPRESSION":
        return InternalEventKey.AD_IMPRESSION;
      case "AD_CLICKED":
        return InternalEventKey.AD_CLICKED;
      case "AD_PURCHASE":
        return InternalEventKey.AD_PURCHASE;
      case "AD_PURCHASE_ERROR":
        return InternalEventKey.AD_PURCHASE_ERROR;
      case "AD_SUBSCRIPTION":
        return InternalEventKey.AD_SUBSCRIPTION;
      case "AD_SUBSCRIPTION_ERROR":
        return InternalEventKey.AD_SUBSCRIPTION_ERROR;
      case "AD_IMPRESSION_ERROR":
        return InternalEventKey.AD_IMPRESSION_ERROR;
    }

    throw new IllegalArgumentException(
        "Can't convert value to enum, unknown value: "
            + key);
  }
}
