/*
 * Starts three Android HandlerThreads with priorities 0, -1 and -2 as soon as the object is built,
 * so their loopers exist before any task arrives. runOnThread posts each task to the default
 * thread and increments count.
 */
package app.stats;

import android.os.Handler;
import android.os.HandlerThread;

public final class PriorityThreads {

  public final HandlerThread defaultThread;
  public final HandlerThread secondaryThread;
  public final HandlerThread tertiaryThread;
  public int count;

  public PriorityThreads() {
    this.defaultThread =
        new HandlerThread("PriorityHandlerThread", 0);
    this.secondaryThread =
        new HandlerThread("PriorityHandlerThread-1", -1);
    this.tertiaryThread =
        new HandlerThread("PriorityHandlerThread-2", -2);
    this.defaultThread.start();
    this.secondaryThread.start();
    this.tertiaryThread.start();
  }

  /**
   * Runs the task on the default thread, counting the tasks handed over.
   */
  public void runOnThread(Runnable task) {
    count++;
    // getLooper waits until the started thread has prepared its looper, and each call creates a
    // new Handler bound to it.
    new Handler(defaultThread.getLooper()).post(task);
  }
}
