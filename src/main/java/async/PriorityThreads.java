/*
 * Creates and starts three Android HandlerThreads, each with its own name, two of them also given
 * an explicit thread priority.
 */
package async;

import android.os.HandlerThread;

public final class PriorityThreads {

    public int pendingCount;

    public final HandlerThread defaultThread;

    public final HandlerThread highThread;

    public final HandlerThread lowThread;

    public PriorityThreads() {
        this.defaultThread = new HandlerThread("PriorityHandlerThread");

        this.highThread = new HandlerThread("PriorityHandlerThread-1", -1);

        this.lowThread = new HandlerThread("PriorityHandlerThread-2", -2);

        // Threads start here so their loopers exist once the constructor returns.
        defaultThread.start();
        highThread.start();
        lowThread.start();
    }
}
