package quickstats.prefs;

import androidx.sqlite.db.SupportSQLiteStatement;

import java.util.concurrent.Callable;

import kotlin.Unit;

/**
 * Runs the shared update statement with id at slot 1 and orderId at slot 2.
 */
@SuppressWarnings({"unchecked", "deprecation"})
public final class UpdateEventCallable implements Callable<Unit> {

  public final String orderId;

  public final int id;

  public final EventDatabaseHolder holder;

  public UpdateEventCallable(EventDatabaseHolder database, int id, String orderId) {
    holder = database;
    this.id = id;
    this.orderId = orderId;
  }

  @Override
  public final Unit call() {
    // The acquired statement is shared and must be released even if the update throws.
    final SupportSQLiteStatement smt = holder.updateStatement.acquire();
    smt.bindLong(1, id);

    if (orderId == null) {
      smt.bindNull(2);
    } else {
      smt.bindString(2, orderId);
    }

    try {
      holder.roomDatabase.beginTransaction();
      try {
        smt.executeUpdateDelete();
        // Without this mark, endTransaction rolls the update back.
        holder.roomDatabase.setTransactionSuccessful();
        return Unit.INSTANCE;
      } finally {
        holder.roomDatabase.endTransaction();
      }
    } finally {
      holder.updateStatement.release(smt);
    }
  }
}
