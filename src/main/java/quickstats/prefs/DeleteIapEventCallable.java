/*
 * Deletes the IapEvent rows matching one order id. It borrows the DAO's shared delete statement,
 * binds the id and runs the statement in its own transaction.
 */
package quickstats.prefs;

import androidx.sqlite.db.SupportSQLiteStatement;

import java.util.concurrent.Callable;

import kotlin.Unit;

@SuppressWarnings({"unchecked", "deprecation"})
public final class DeleteIapEventCallable implements Callable<Unit> {

  public final String orderId;

  public final IapEventDaoImpl holder;

  public DeleteIapEventCallable(IapEventDaoImpl dao, String orderId) {
    holder = dao;
    this.orderId = orderId;
  }

  @Override
  public final Unit call() {
    final SupportSQLiteStatement smt = holder.iapEventDeleteStatement.acquire();
    // A null order id is bound as SQL NULL; since `order_id = NULL` is never true in SQL, that
    // deletes nothing.
    if (orderId == null) {
      smt.bindNull(1);
    } else {
      smt.bindString(1, orderId);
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
      // The statement goes back to the shared pool even when the delete throws, so later acquires
      // can reuse it.
      holder.iapEventDeleteStatement.release(smt);
    }
  }
}
