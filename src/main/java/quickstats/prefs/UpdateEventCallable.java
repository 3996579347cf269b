/*
 * Runs the DAO's shared update statement with a renew count and an order id inside its own
 * transaction, then returns the statement to the pool.
 */
package quickstats.prefs;

import androidx.sqlite.db.SupportSQLiteStatement;

import java.util.concurrent.Callable;

import kotlin.Unit;

/**
 * Runs the shared update statement with renewCount at slot 1 and orderId at slot 2.
 */
@SuppressWarnings({"unchecked", "deprecation"})
public final class UpdateEventCallable implements Callable<Unit> {

  public final String orderId;

  public final int renewCount;

  public final SubEventDaoImpl holder;

  public UpdateEventCallable(SubEventDaoImpl dao, int renewCount, String orderId) {
    holder = dao;
    this.renewCount = renewCount;
    this.orderId = orderId;
  }

  @Override
  public final Unit call() {
    final SupportSQLiteStatement smt = holder.updateStatement.acquire();
    smt.bindLong(1, renewCount);

    // A null order id is bound as SQL NULL, which matches no row in an equality test.
    if (orderId == null) {
      smt.bindNull(2);
    } else {
      smt.bindString(2, orderId);
    }

    try {
      holder.database.beginTransaction();
      try {
        smt.executeUpdateDelete();
        holder.database.setTransactionSuccessful();
        return Unit.INSTANCE;
      } finally {
        holder.database.endTransaction();
      }
    } finally {
      // Release comes after the transaction has ended, and it happens even if the update failed,
      // so the next caller can acquire the statement.
      holder.updateStatement.release(smt);
    }
  }
}
