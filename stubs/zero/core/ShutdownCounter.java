/*
 * Stand-in for the host runtime's count of shutdowns under way, which no registry serves. The
 * start waits on it before it ends.
 */
package zero.core;

public class ShutdownCounter {
    private static int running;

    public static synchronized void startShutdown() {
        running++;
    }

    public static synchronized void shutdownFinished() {
        running--;
        ShutdownCounter.class.notifyAll();
    }

    /** Waits until every started shutdown has finished. */
    public static synchronized void waitForShutdowns() throws InterruptedException {
        while (running > 0) {
            ShutdownCounter.class.wait();
        }
    }
}
